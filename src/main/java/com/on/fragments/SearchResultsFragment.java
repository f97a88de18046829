/*
 * Shows the results of a Search in a staggered grid. loadFromUri builds the fragment from a
 * serialized search in the launch extras. onCreateView inflates the grid and, for a
 * UserDetailSearch, adds a header spinner that changes the search key and reloads. refresh runs
 * the search and refills a MasonryProvider that the grid's adapter reads from. setSearch must be
 * called before the view is created, since a null search shows a toast and finishes.
 */
package com.on.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.etsy.android.grid.StaggeredGridView;
import com.on.activities.NavbarBaseActivity;
import com.on.adapters.MasonryAdapter;
import com.on.android.Configuration;
import com.on.android.R;
import com.on.api.API;
import com.on.api.result.TopicListResult;
import com.on.model.suggestion.Search;
import com.on.model.suggestion.UserDetailSearch;
import com.on.providers.MasonryProvider;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsFragment extends RefreshableBaseFragment {

    /**
     * Returns true only when the fragment is added. Any exception is printed and gives false, for
     * example null extras or a "search" value that is not a Search.
     */
    public static Boolean loadFromUri(NavbarBaseActivity activity, Uri url, Bundle extras) {
    	boolean returnVal = false;
    	try {
	    	final Search search = (Search) extras.getSerializable("search");
	    	
		    SearchResultsFragment fragment = new SearchResultsFragment();
	    	fragment.setSearch(search);
	    	activity.addFragment(fragment);
	    	returnVal = true;
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	return returnVal;
	}
	
	/**
	 * Holds the loaded results; the adapter reads from it and each API response refills it.
	 */
	private final MasonryProvider provider = new MasonryProvider();
	
	private MasonryAdapter adapter;
	private StaggeredGridView masonry;
	private Search search;
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new MasonryAdapter(getActivity(), provider);
		masonry.setAdapter(adapter);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (search == null) {
			toast(getString(R.string.invalid_search));
			finish();
		}
		
		view = inflater.inflate(R.layout.staggered_grid_view, container, false);
		masonry = (StaggeredGridView) view.findViewById(R.id.masonry);
		
		
		if (search instanceof UserDetailSearch) {
		    
		    final UserDetailSearch uds = (UserDetailSearch) search;
		    
	        List<Configuration.ConfigurationSetting> origOptions = Configuration.getConfig(uds.category);
	        // Settings with a null or empty key are dropped, so spinner positions match this list
	        // and option.key below is never null.
	        final List<Configuration.ConfigurationSetting> options = new ArrayList<Configuration.ConfigurationSetting>();
            for (int i = 0; i < origOptions.size(); i++) {
                if (origOptions.get(i).key != null && origOptions.get(i).key.length() > 0) {
                    options.add(origOptions.get(i));
                }
            }

            
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(activity, R.layout.edit_profile_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Stays at the first entry when no key matches uds.key ignoring case; e.g. keys a, b,
            // c with uds.key "B" select position 1.
            int selected = 0;
    
            for (int i = 0; i < options.size(); i++) {
                Configuration.ConfigurationSetting option = options.get(i);
                adapter.add(option.display);
                if (option.key.equalsIgnoreCase(uds.key)) {
                    selected = i;
                }
            }
            
            View header = View.inflate(getActivity(), R.layout.search_results_header, null);
            
		    Spinner spinner = (Spinner) header.findViewById(R.id.search_spinner);
		    spinner.setAdapter(adapter);
            spinner.setSelection(selected);
            // Picking an entry writes its key into the search, updates the activity title and
            // reloads; refresh's guard drops the request while a load is running.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1,
                        int pos, long arg3) {
                    Configuration.ConfigurationSetting setting = options.get(pos);
                    ((UserDetailSearch) search).key = setting.key;
                    
                    activity.setTitle(getTitle());
                    refresh();
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {}
            });

            // Added as a grid header so it scrolls together with the results.
            masonry.addHeaderView(header);
		}
		
		
		
		return view;
	}
	
	public String getTitle() {
		return search == null ? getString(R.string.search_results) : getString(R.string.search_results_string, search.toString());
	}
	
	public void setSearch(Search search) {
		this.search = search;
		
	}

	public void refresh() {
		
		// Requests that arrive while a load is running are dropped, so two responses never fill
		// the cleared adapter at once. Without a search the screen is closing and loads nothing.
		if (isRefreshing() || search == null) {
			return;
		}
		
		setRefreshing();
		// Hides the empty-results text while the grid is cleared and the search runs.
		showEmptyListText(false, R.string.empty_search_results);
		adapter.clear();
		search.performSearch(new API.APICallback<TopicListResult>() {

			@Override
			public void gotAPI(TopicListResult apiResult) {
				provider.loadFromApi(apiResult, this);
				adapter.notifyDataSetChanged();
				// The empty text shows only when the response left the provider with no items.
				showEmptyListText(provider.getSize() == 0, R.string.empty_search_results);
				dataLoaded(true);
			}

			@Override
			public void requestFailed() {
				showEmptyListText(provider.getSize() == 0, R.string.empty_search_results);
				// Reports failure so the base class retries on the next resume.
				dataLoaded(false);
			}
			
		});
	}
}
