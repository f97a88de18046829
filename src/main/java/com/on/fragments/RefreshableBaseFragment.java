/*
 * Coordinates a fragment's data reloading with a loading indicator. A refresh is triggered by a
 * swipe gesture or by onResume. Subclasses call setRefreshing when a load starts and dataLoaded
 * when it ends, and that outcome decides whether the next resume reloads. The indicator is the
 * swipe layout's spinner when the view has a swipe_layout, otherwise a popup.
 */
package com.on.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.View;

import com.on.android.R;
import com.on.android.interfaces.Refreshable;

public abstract class RefreshableBaseFragment extends BaseFragment implements Refreshable {

	/**
	 * Set by setRefreshing and cleared by dataLoaded; refresh implementations can check
	 * isRefreshing to drop overlapping loads.
	 */
	private boolean refreshing = false;
	private SwipeRefreshLayout swipeLayout;
	public boolean requiresRefresh = false;
	
	/**
	 * Epoch milliseconds of the last successful load; the starting zero makes the first onResume
	 * always reload.
	 */
	public long lastDataLoaded = 0;
	
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
	
		super.onViewCreated(view, savedInstanceState);
		
		swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_layout);
		if (swipeLayout != null) {
			swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				
				public void onRefresh() {
					refresh();
				}
			});
		}
	}
	
	public void onResume() {
		super.onResume();
		// Reload when the data is older than ten minutes or a previous load failed
		if (System.currentTimeMillis() - lastDataLoaded > 600000L || requiresRefresh) {
			requiresRefresh = false;
			refresh();
		}
	}
	
	public void setRefreshing() {
		
		refreshing = true;
		if (swipeLayout != null) {
			// A layout that has not been measured yet has zero height, so the spinner's resting
			// offset is set to the theme's action bar height.
			if (swipeLayout.getHeight() == 0) {
			      TypedValue tv = new TypedValue();
				  getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
				  
				  swipeLayout.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(tv.resourceId));
			}

			
		    swipeLayout.setRefreshing(refreshing);
		}
		else {
			showPopupLoading();
		}
	}
	
	public boolean isRefreshing() {
		return refreshing;
	}
	
	public abstract void refresh();
	
	public void dataLoaded(boolean success) {
		refreshing = false;
		if (swipeLayout != null) {
			swipeLayout.setRefreshing(refreshing);
		}
		else {
			hideLoading();
		}
		if (success) {
			lastDataLoaded = System.currentTimeMillis();
		}
		else {
			// A failed load leaves lastDataLoaded unchanged and forces a reload on the next
			// resume.
			requiresRefresh = true;
		}
	}
	
	public SwipeRefreshLayout getSwipeRefreshLayout() {
	    return swipeLayout;
	}
}
