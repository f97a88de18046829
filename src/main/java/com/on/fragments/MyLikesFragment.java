/*
 * Shows the current user's liked media in a staggered grid backed by a MasonryProvider that the
 * adapter reads from. refresh, guarded by isRefreshing, clears the adapter, requests the liked
 * media and has the provider load the result before notifying. The empty-photos layout is shown
 * whenever the adapter count is 0, after both success and failure.
 */
package com.on.fragments;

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
import com.on.api.result.TopicListResult;
import com.on.providers.MasonryProvider;

public class MyLikesFragment extends RefreshableBaseFragment {

	private MasonryAdapter adapter;
	private StaggeredGridView masonry;
	private final MasonryProvider provider = new MasonryProvider();

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.staggered_grid_view, container, false);

		adapter = new MasonryAdapter(getActivity(), provider);
		masonry = (StaggeredGridView) view.findViewById(R.id.masonry);
		masonry.setAdapter(adapter);
		adapter.attachScrollListener(this, masonry);

		return view;
	}

	/*
	 * Overrides of BaseFragment
	 */

	@Override
	public String getTitle() {
		return getString(R.string.my_likes);
	}
	
	/*
	 * REFRESHABLE
	 * ////////////////////////////////////////////////
	 */

	@Override
	public void refresh() {
		// Ignores calls while a request is already running.
		if (!isRefreshing()) {

			setRefreshing();
			adapter.clear();

			App.api.getUserLikedMedia(Conf.currentUserId, new API.APICallback<TopicListResult>() {
				@Override
				public void gotAPI(final TopicListResult apiResult) {
					// The provider takes the whole API result and is handed this callback; the
					// adapter only redraws from it afterwards.
					provider.loadFromApi(apiResult, this);
					adapter.notifyDataSetChanged();
					showEmptyListLayout(adapter.getCount() == 0, R.layout.no_photos);
					dataLoaded(true);
				}

				@Override
				public void requestFailed() {
					dataLoaded(false);
					showEmptyListLayout(adapter.getCount() == 0, R.layout.no_photos);
				}
			});
		}
	}
}
