/*
 * Builds the advanced-search settings screen as a sectioned list of search categories. Each row
 * shows a category name and the filter currently saved in UserPrefs under SEARCH_PREF_PREFIX.
 * Tapping a row runs the category's own action or opens an editor dialog: place suggestions for
 * location, a min/max range for age or height, or a checklist for the other categories. Each
 * dialog writes its choice to UserPrefs and then invalidates the sectioned adapter, so the rows
 * re-read the prefs. Saving a full range or every option removes the keys instead, and the row
 * then shows "All".
 */
package com.on.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.on.adapters.CheckableDialogOptionsAdapter;
import com.on.android.Configuration;
import com.on.android.R;
import com.on.model.SearchCategory;
import com.on.model.Tag;
import com.on.model.suggestion.GeoSuggestion;
import com.on.model.suggestion.UserSuggestion;
import com.on.utils.SeparatedListAdapter;
import com.on.utils.UserPrefs;
import com.on.utils.Util;
import com.on.view.GeoSuggestionEditText;

import java.util.ArrayList;
import java.util.List;

public class AdvancedSearchSettingsFragment extends BaseFragment {
	/**
	 * Prefix for every UserPrefs key this screen reads or writes, such as the prefix plus
	 * "age_min", or the prefix plus a category's configName for checklist values.
	 */
	public static final String SEARCH_PREF_PREFIX = "advanced_search_settings_";
	
	/**
	 * Outer sectioned adapter; every dialog calls notifyDataSetInvalidated on it after saving, so
	 * each row's value text is rebuilt from UserPrefs.
	 */
	private SeparatedListAdapter adapter;
	private ListView list;
    /**
     * Says what the checklist dialog's toggle button does next: true means it reads "select all"
     * and a tap checks every option, false means it reads "select none" and a tap clears them.
     */
    private boolean selectAll = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setShowNavbar(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.advanced_search_settings, container, false);
        
        // The search button pushes AdvancedSearchFragment on top of this screen.
        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View arg0) {
        	addFragment(new AdvancedSearchFragment());
        }});
        
        // The second argument is the configName, used both as the UserPrefs key suffix and as the
        // Configuration name a checklist loads its options from.
        SearchCategory[] categoriesBasic = 
    		{ new SearchCategory(getString(R.string.show_gender), "gender"),
    	  	  new SearchCategory(getString(R.string.age), "age"),
    	  	  new SearchCategory(getString(R.string.location), "location")
    		};
        SearchCategory[] categoriesInterests = 
    		{ new SearchCategory(getString(R.string.interested_in), "interest") };

        SearchCategory[] categoriesExtended = 
        	{ new SearchCategory(getString(R.string.orientation), "orientation"),
        	  new SearchCategory(getString(R.string.relationship), "marital_status"),
        	  new SearchCategory(getString(R.string.race), "race"),
        	  new SearchCategory(getString(R.string.body_type), "body_type"),
        	  new SearchCategory(getString(R.string.height), "height"),
        	  new SearchCategory(getString(R.string.religion), "religion"),
        	  new SearchCategory(getString(R.string.profession), "profession"),
        	  new SearchCategory(getString(R.string.zodiac), "zodiac")
        	};
        
        
        // The username-search row carries a Runnable instead of a configName, so the click handler
        // runs it rather than opening a dialog.
        SearchCategory[] categoriesText =
    		{new SearchCategory(getString(R.string.search_by_username), new Runnable(){
				@Override
				public void run() {
					addFragment(new TextSearchFragment());
				}})
        	};
        
        // Each array becomes a section under a header row built from account_row_header; list
        // positions count those headers too, which is why the click handler checks the item's
        // type.
        adapter = new SeparatedListAdapter(activity, R.layout.account_row_header);
        adapter.addSection(getString(R.string.basic), new SearchListAdapter(activity, categoriesBasic));
        adapter.addSection(getString(R.string.interests_caps), new SearchListAdapter(activity, categoriesInterests));
        adapter.addSection(getString(R.string.extended_information), new SearchListAdapter(activity, categoriesExtended));
        adapter.addSection(getString(R.string.text_search), new SearchListAdapter(activity, categoriesText));
        
        list = (ListView)findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Object item = list.getItemAtPosition(position);
				// Header rows are not SearchCategory objects, so taps on them do nothing.
				if (item != null && item instanceof SearchCategory){
					SearchCategory option = (SearchCategory)item;
					// Dispatch order: a Runnable wins; otherwise location, age and height get
					// their own editors, and every other category gets the checklist dialog.
					if (option.runnable != null){
						option.runnable.run();
					} else {
						if (option.configName.equalsIgnoreCase("location")){
							showLocationSelector();
						} else if (option.configName == "age"){
							showAgeSelector();
						} else if (option.configName == "height"){
							showHeightSelector();
						} else {
							showSelectDialog(option);
						}
					}
				}
			}});
        
        return view;
    }

	@Override
	public String getTitle() {
		return getString(R.string.search);
	}

	/**
	 * The GPS button stores geo_id 0 with the display "Near Me", and picking a suggestion stores
	 * its id and display text. Either path refreshes the list and cancels the dialog, so
	 * dismissing it any other way saves nothing.
	 */
	private void showLocationSelector(){
		View view = View.inflate(activity, R.layout.search_settings_location_dialog, null);
		GeoSuggestionEditText input = (GeoSuggestionEditText)view.findViewById(R.id.location);
		Button useGPS = (Button)view.findViewById(R.id.use_gps);

		final AlertDialog dialog = new AlertDialog.Builder(activity)
		.setView(view)
		.create();
		
		useGPS.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v) {
			UserPrefs.putInt(SEARCH_PREF_PREFIX + "geo_id", 0);
			UserPrefs.putString(SEARCH_PREF_PREFIX + "geo_display", "Near Me");
			adapter.notifyDataSetInvalidated();

			dialog.cancel();
		}});

		input.setSuggestionClickListener(new GeoSuggestionEditText.SuggestionClickListener() {
			@Override
			public void geoClicked(GeoSuggestion geo) {
				UserPrefs.putInt(SEARCH_PREF_PREFIX + "geo_id", geo.id);
				UserPrefs.putString(SEARCH_PREF_PREFIX + "geo_display", geo.display);
				adapter.notifyDataSetInvalidated();

				dialog.cancel();
			}
			// User and tag suggestions are ignored; only places set the location.
			@Override public void userClicked(UserSuggestion user) { }
			@Override public void tagClicked(Tag object) { }});
		
		dialog.show();
	}

	private void showAgeSelector(){
		View view = View.inflate(activity, R.layout.search_settings_range_dialog, null);

		Button anyAge = (Button)view.findViewById(R.id.any);
		final Spinner minSpin = (Spinner)view.findViewById(R.id.min), 
							maxSpin = (Spinner)view.findViewById(R.id.max);
		minSpin.setAdapter(Configuration.getConfigAdapter(activity, "age", R.layout.edit_profile_spinner_item_large, android.R.layout.simple_spinner_dropdown_item));
		maxSpin.setAdapter(Configuration.getConfigAdapter(activity, "age", R.layout.edit_profile_spinner_item_large, android.R.layout.simple_spinner_dropdown_item));

		// A stored 0 or a missing key means no bound. The min spinner then keeps its first
		// position, and the max spinner is moved to its last position, giving the full range.
		int min = UserPrefs.getInt(SEARCH_PREF_PREFIX + "age_min", 0);
		if (min > 0){
			minSpin.setSelection(Configuration.positionOfKey("age", ""+min));
		}
		int max = UserPrefs.getInt(SEARCH_PREF_PREFIX + "age_max", 0);
		if (max > 0){
			maxSpin.setSelection(Configuration.positionOfKey("age", ""+max));
		} else {
			maxSpin.setSelection(maxSpin.getCount() - 1);
		}

		final AlertDialog dialog = new AlertDialog.Builder(activity)
		.setView(view)
		.setPositiveButton("Save", new DialogInterface.OnClickListener(){ @Override public void onClick(DialogInterface dialog, int which) {
			// The age spinner items are parsed directly as integers, so the compared and stored
			// values are those displayed numbers.
			int min = Integer.parseInt((String)minSpin.getSelectedItem());
			int max = Integer.parseInt((String)maxSpin.getSelectedItem());

			// Example: min 30 and max 25 fail this check, so a toast is shown and nothing is
			// saved; min 25 and max 30 store both keys, and the row then shows "25 - 30".
			if (max >= min){
				// The first and last positions together mean no age filter, so both keys are
				// removed and the row shows "All".
				if ((minSpin.getSelectedItemPosition() == 0) && (maxSpin.getSelectedItemPosition() == maxSpin.getCount() - 1)){
					UserPrefs.remove(SEARCH_PREF_PREFIX + "age_min");
					UserPrefs.remove(SEARCH_PREF_PREFIX + "age_max");
				} else {
					UserPrefs.putInt(SEARCH_PREF_PREFIX + "age_min", min);
					UserPrefs.putInt(SEARCH_PREF_PREFIX + "age_max", max);
				}
				adapter.notifyDataSetInvalidated();
			} else {
				toast(R.string.unable_to_save_age_range);
			}
		}}).create();

		// The "any" button only moves the spinners to the full range; nothing is stored until Save
		// is pressed.
		anyAge.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v) {
			minSpin.setSelection(0);
			maxSpin.setSelection(maxSpin.getCount() - 1);
		}});

		dialog.show();
	}
	
	private void showHeightSelector(){
		View view = View.inflate(activity, R.layout.search_settings_range_dialog, null);
		((TextView)view.findViewById(R.id.title)).setText(R.string.height_range);

		Button anyHeight = (Button)view.findViewById(R.id.any);
		anyHeight.setText(R.string.any_height);
		final Spinner minSpin = (Spinner)view.findViewById(R.id.min), 
							maxSpin = (Spinner)view.findViewById(R.id.max);
		// Both spinners share this one adapter. The entry displayed for the empty key is removed
		// from it, so only real heights can be picked.
		ArrayAdapter<CharSequence> spinAdapter = Configuration.getConfigAdapter(activity, "height", R.layout.edit_profile_spinner_item_large, android.R.layout.simple_spinner_dropdown_item); 
		spinAdapter.remove(Configuration.getDisplay("height", ""));
		minSpin.setAdapter(spinAdapter);
		maxSpin.setAdapter(spinAdapter);

		int min = UserPrefs.getInt(SEARCH_PREF_PREFIX + "height_min", 0);
		if (min > 0){
			// Subtracts one from the configuration position to match this adapter, which has had
			// the empty-key entry removed.
			minSpin.setSelection(Configuration.positionOfKey("height", ""+min)-1);
		}
		int max = UserPrefs.getInt(SEARCH_PREF_PREFIX + "height_max", 0);
		if (max > 0){
			maxSpin.setSelection(Configuration.positionOfKey("height", ""+max)-1);
		} else {
			maxSpin.setSelection(maxSpin.getCount() - 1);
		}

		final AlertDialog dialog = new AlertDialog.Builder(activity)
		.setView(view)
		.setPositiveButton(R.string.save, new DialogInterface.OnClickListener(){ @Override public void onClick(DialogInterface dialog, int which) {
			// Height items are display strings, so each is mapped back to its configuration key
			// before parsing; the keys are what get compared and stored.
			int min = Integer.parseInt(Configuration.keyForDisplay("height", (String)minSpin.getSelectedItem()));
			int max = Integer.parseInt(Configuration.keyForDisplay("height", (String)maxSpin.getSelectedItem()));
			
			if (max >= min){
				// As with age, the first and last positions together mean no height filter, so
				// both keys are removed.
				if ((minSpin.getSelectedItemPosition() == 0) && (maxSpin.getSelectedItemPosition() == maxSpin.getCount() - 1)){
					UserPrefs.remove(SEARCH_PREF_PREFIX + "height_min");
					UserPrefs.remove(SEARCH_PREF_PREFIX + "height_max");
				} else {
					UserPrefs.putInt(SEARCH_PREF_PREFIX + "height_min", min);
					UserPrefs.putInt(SEARCH_PREF_PREFIX + "height_max", max);
				}
				adapter.notifyDataSetInvalidated();
			} else {
				toast(R.string.unable_to_save_height_range);
			}
		}}).create();
		
		anyHeight.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v) {
			minSpin.setSelection(0);
			maxSpin.setSelection(maxSpin.getCount() - 1);
		}});
		
		dialog.show();
	}
	
	private void showSelectDialog(final SearchCategory category){
		// The saved value is a comma-joined list of option keys. An empty string means no filter,
		// so every option starts checked and the toggle button offers "select none".
		String selected = UserPrefs.getString(SEARCH_PREF_PREFIX + category.configName, "");
		selectAll = !selected.equalsIgnoreCase("");
		String[] parts = selected.split(",");
		// Copies the configuration list, so removing the empty-key entry below does not change the
		// list Configuration returned.
		List<Configuration.ConfigurationSetting> options = new ArrayList<Configuration.ConfigurationSetting>(Configuration.getConfig(category.configName));
		
		// remove the option with an empty key
		for (int i=0; i<options.size(); i++){
			if (options.get(i).key.equalsIgnoreCase("")){
				options.remove(i);
				// Only the first option with an empty key is removed.
				break;
			}
		}
		
		if (options != null){
			boolean[] selectedList = new boolean[options.size()];
			for (int i=0; i<options.size(); i++){
				Configuration.ConfigurationSetting option = options.get(i);
				boolean isSelected = false;
				// Example: the saved value "2,5" checks exactly the options whose keys equal "2"
				// or "5", ignoring case.
				if (!selected.equalsIgnoreCase("")){
					for (String part : parts){
						if (part.equalsIgnoreCase(option.key)){
							isSelected = true;
							break;
						}
					}
				} else {
					isSelected = true;
				}
				selectedList[i] = isSelected;
			}
			
			View view = View.inflate(activity, R.layout.search_settings_dialog, null);
			TextView title = (TextView)view.findViewById(R.id.title);
			title.setText(category.title);
			final Button selectAllBox = (Button)view.findViewById(R.id.select_all);
            // This local adapter shadows the field, which is why the save handler below refreshes
            // the outer list through the qualified this.adapter.
            final CheckableDialogOptionsAdapter adapter = new CheckableDialogOptionsAdapter(activity, options, selectedList);
            ListView list = (ListView)view.findViewById(R.id.list);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					adapter.setChecked(position, !adapter.getChecked(position));
					// After a single toggle, the button offers "select all" unless every option is
					// now checked.
					AdvancedSearchSettingsFragment.this.selectAll = !adapter.areAllChecked();
					selectAllBox.setText(selectAll ? R.string.select_all : R.string.select_none);
				}});
            
            list.setAdapter(adapter);
            
            selectAllBox.setText(selectAll ? R.string.select_all : R.string.select_none);
            selectAllBox.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            	// Applies the pending action first, then flips the flag, so the label switches to
            	// show the opposite action.
            	adapter.setAllChecked(selectAll);
            	selectAll = !selectAll;
    			selectAllBox.setText(selectAll ? R.string.select_all : R.string.select_none);
            }});
			
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(view);
		builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener(){ @Override public void onClick(DialogInterface dialog, int which) {
			List<String> values = adapter.getCheckedKeys();
			// Checking every option is the same as no filter, so the key is removed and the row
			// shows "All"; otherwise the checked keys are stored joined by commas.
			if (values.size() < adapter.getCount()){
				UserPrefs.putString(SEARCH_PREF_PREFIX + category.configName, Util.join(values, ","));
			} else {
				UserPrefs.remove(SEARCH_PREF_PREFIX + category.configName);
			}
			
			AdvancedSearchSettingsFragment.this.adapter.notifyDataSetInvalidated();
		}});
		AlertDialog dialog = builder.create();
            // Must be called before show(), because window features can only be requested before
            // the dialog's content is set up.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // remove default title bar
            dialog.show();
		}
	}

	
	/**
	 * Supplies the rows of one section. Each row shows the category title and a summary of its
	 * saved filter, read fresh from UserPrefs on every getView call.
	 */
	private class SearchListAdapter extends BaseAdapter {
        private Context context;
        private SearchCategory[] items;

        public SearchListAdapter(Context context, SearchCategory[] items){
            this.context = context;
            this.items = items;
        }

        public int getCount() {
        	return items == null ? 0 : items.length;
        }

        public SearchCategory getItem(int position) {
            return items[position];
        }

        public long getItemId(int position) {
            // Every row reports id 0; row identity is taken from position.
            return 0;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
        	// Reuses convertView when one is given, so every field below has to be set again on
        	// each call.
        	View row = convertView;

	        if (row == null){
	            row = View.inflate(context, R.layout.search_settings_row, null);
	        }
	        SearchCategory item = getItem(position);

	        TextView titleText = (TextView)row.findViewById(R.id.title);
	        titleText.setText(item.title);
	        // The separator line is hidden on the last row of each section.
	        row.findViewById(R.id.underline).setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
	        
	        TextView descText = (TextView)row.findViewById(R.id.value);
	        
	        // The username-search row has no configName, so its value text is not set here.
	        if (item.configName != null){
	        	if (item.configName.equalsIgnoreCase("location")){
	        		// A missing location pref defaults to "Near Me", which is shown through the
	        		// localized near_me string rather than as stored.
	        		String selected = UserPrefs.getString(SEARCH_PREF_PREFIX + "geo_display", "Near Me");
	        		if (selected.equalsIgnoreCase("Near Me")){
	        			descText.setText(R.string.near_me);
	        		} else {
	        			descText.setText(selected);
	        		}
	        	} else if (item.configName == "age") {
                    int minAge = UserPrefs.getInt(SEARCH_PREF_PREFIX + "age_min", 0),
                    		maxAge = UserPrefs.getInt(SEARCH_PREF_PREFIX + "age_max", 0);
                    if (minAge == 0 && maxAge == 0){
                    	descText.setText(R.string.all);
                    } else {
                        descText.setText(minAge + " - " + maxAge);
                    }
	        	} else if (item.configName == "height") {
                    int min = UserPrefs.getInt(SEARCH_PREF_PREFIX + "height_min", 0),
                    		max = UserPrefs.getInt(SEARCH_PREF_PREFIX + "height_max", 0);
                    if (min == 0 && max == 0){
                    	descText.setText(R.string.all);
                    } else {
                        // Both stored height keys are shown through their display strings, joined
                        // by "  to  ".
                        descText.setText(Configuration.getDisplay(item.configName, ""+min) + "  to  " + Configuration.getDisplay(item.configName, ""+max));
                    }
                } else {
                     String selected = UserPrefs.getString(SEARCH_PREF_PREFIX + item.configName, "");
                     if (selected.equalsIgnoreCase("")){
                     	descText.setText(R.string.all);
                     } else if (selected.contains(",")){
                     	// shows "# selected" if multiple values selected 
                     	String[] parts = selected.split(",");
                     	// Example: a saved value "2,5" splits into two parts, so num_selected is
                     	// formatted with 2.
                     	descText.setText(getString(R.string.num_selected, parts.length));
                     } else {
                     	// shows actual selected value otherwise
                     	descText.setText(Configuration.getDisplay(item.configName, selected));
                     }
	        	}
	        }

	        return row;
        }
    }
	
}
