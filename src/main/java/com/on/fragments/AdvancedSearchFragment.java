/*
 * Runs an advanced user search built from saved preferences and shows the results in a staggered
 * grid under a strip of featured users. On every resume, refresh() reads the
 * advanced_search_settings_ entries, adds either the saved geo_id or the last network location,
 * and sends one request. The results go into the MasonryProvider that the grid's adapter reads
 * from. isRefreshing() stops overlapping searches, and dataLoaded() closes each one, whether it
 * succeeded or failed.
 */
package com.on.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.etsy.android.grid.StaggeredGridView;
import com.on.adapters.MasonryAdapter;
import com.on.android.App;
import com.on.android.Conf;
import com.on.android.R;
import com.on.api.API;
import com.on.api.request.AdvancedSearchRequest;
import com.on.api.result.TopicListResult;
import com.on.model.APIError;
import com.on.providers.MasonryProvider;
import com.on.utils.UserPrefs;
import com.on.view.FeaturedUsersView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdvancedSearchFragment extends RefreshableBaseFragment {
	private StaggeredGridView masonry ;
	private MasonryAdapter adapter ;
    /**
     * Holds the result data behind the adapter. Final so that the adapter created later keeps
     * reading the same instance.
     */
    private final MasonryProvider provider = new MasonryProvider();

    private FeaturedUsersView featuredUsers ;
    private final FeaturedUsersView.FeaturedUsersProvider featuredProvider = new FeaturedUsersView.FeaturedUsersProvider() ;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState) ;

        // Created here because masonry only exists after onCreateView(). The adapter's scroll
        // listener is tied to this fragment.
        adapter = new MasonryAdapter(getActivity(), provider) ;
        masonry.setAdapter(adapter);
        adapter.attachScrollListener(this, masonry) ;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The featured users strip is built and starts loading before the grid, then is added as
        // the grid's header.
        View featuredHeader = View.inflate(getActivity(), R.layout.featured_users_filmstrip, null);
        featuredUsers = new FeaturedUsersView(this, featuredHeader);
        featuredProvider.load(featuredUsers) ;

        view = inflater.inflate(R.layout.staggered_grid_view, container, false);

		masonry = (StaggeredGridView) view.findViewById(R.id.masonry) ;
        masonry.addHeaderView(featuredHeader);

		return view ;
	}

    @Override
    public void onResume() {
        super.onResume() ;

        activity.setTitle(getTitle()) ;

        // Searches again on every resume, so changes to the saved settings take effect on return.
        refresh() ;
    }

    public String getTitle() { return "Search Results" ; }

    /**
     * Maps each non-empty advanced_search_settings_ preference to its key without the prefix,
     * skipping geo, age and height. For example, advanced_search_settings_gender = "f" becomes
     * "gender" -> "f". Age and height are then added as "min-max" ranges.
     */
    private Map<String, String> loadSearchSettings() {
        SharedPreferences prefs = Conf.getUserPrefs() ;

        Set<String> keys = prefs.getAll().keySet() ;
        Map<String, String> searchParams = new HashMap<String, String>() ;
        for (String key : keys) {
            if (key.startsWith("advanced_search_settings_") && !key.startsWith("advanced_search_settings_geo") &&
                                                                !key.startsWith("advanced_search_settings_age") &&
                                                                !key.startsWith("advanced_search_settings_height")) {
                String value = UserPrefs.getString(key, "");
                if (!value.equalsIgnoreCase("")) {
                    searchParams.put(key.replace("advanced_search_settings_", ""), value);
                }
            }
        }

        // Now search ranges
        int minAge = UserPrefs.getInt("advanced_search_settings_age_min", 0) ;
        int maxAge = UserPrefs.getInt("advanced_search_settings_age_max", 0) ;
        // A range is sent only when both ends are above 0. For example, ages 25 and 40 give
        // "25-40", while 25 and 0 send no age at all.
        if ((minAge > 0) && (maxAge > 0)) {
            searchParams.put("age", minAge + "-" + maxAge) ;
        }

        int minHeight = UserPrefs.getInt("advanced_search_settings_height_min", 0) ;
        int maxHeight = UserPrefs.getInt("advanced_search_settings_height_max", 0) ;
        if ((minHeight > 0) && (maxHeight > 0)) {
            searchParams.put("height", minHeight + "-" + maxHeight) ;
        }

        return searchParams ;
    }

    public void refresh() {
        if (!isRefreshing()) {
            setRefreshing() ;

            Map<String, String> searchParams = loadSearchSettings() ;

            featuredProvider.refresh(featuredUsers) ;

            // Hides the empty text and clears the old results before the new request starts.
            showEmptyListText(false, R.string.empty_search_results) ;

            adapter.clear() ;

            AdvancedSearchRequest request = new AdvancedSearchRequest() ;

            int geo_id = UserPrefs.getInt("advanced_search_settings_geo_id", 0) ;
            // A saved geo_id takes priority over the device location. The location is used only
            // when it exists and isn't exactly 0,0.
            if (geo_id > 0) {
                request.put("geo_id", "" + geo_id) ;
            } else {
                LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if ((location != null) && ((location.getLatitude() != 0) || (location.getLongitude() != 0))) {
                    request.put("latitude", "" + location.getLatitude());
                    request.put("longitude", "" + location.getLongitude());
                }
            }

            request.put("gender", searchParams.get("gender")) ;
            request.put("age", searchParams.get("age")) ;
            request.put("height", searchParams.get("height")) ;

            request.put("body_type", searchParams.get("body_type")) ;
            // The preference stored as "interest" is sent under the name interest_id. Settings
            // that weren't found come through as null from the map.
            request.put("interest_id", searchParams.get("interest")) ;
            request.put("profession", searchParams.get("profession")) ;
            request.put("race", searchParams.get("race")) ;
            request.put("marital_status", searchParams.get("marital_status")) ;
            request.put("orientation", searchParams.get("orientation")) ;
            request.put("religion", searchParams.get("religion")) ;
            request.put("zodiac", searchParams.get("zodiac")) ;

            App.api.advancedSearch(request, new API.APICallback<TopicListResult>() {
                public void gotAPI(TopicListResult apiResult) {
                    // The provider gets the callback itself along with the result.
                    provider.loadFromApi(apiResult, this) ;

                    adapter.notifyDataSetChanged() ;

                    showEmptyListText(provider.getSize() == 0, R.string.empty_search_results) ;

                    dataLoaded(true) ;
                }

                // API errors are handled as an ordinary failure and reported as handled by
                // returning true.
                public boolean apiError(List<APIError> errors) {
                    requestFailed() ;

                    return true ;
                }

                public void requestFailed() {
                    showEmptyListText(provider.getSize() == 0, R.string.empty_search_results) ;

                    dataLoaded(false) ;
                }
            }) ;
        }
    }
}
