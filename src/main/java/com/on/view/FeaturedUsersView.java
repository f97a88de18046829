/*
 * Fills a horizontal row with square thumbnails of featured users, optionally led by a tile for
 * the current user that opens GetOnTopFragment. FeaturedUsersProvider fetches and caches the media
 * list and hands it to a view's loadImages. loadImages waits until the row has a measured height
 * before building the tiles.
 */
package com.on.view;

import android.view.View;
import android.widget.LinearLayout;

import com.on.android.App;
import com.on.android.Conf;
import com.on.android.R;
import com.on.api.API;
import com.on.api.result.MediaListResult;
import com.on.fragments.BaseFragment;
import com.on.fragments.GetOnTopFragment;
import com.on.model.Media;
import com.on.model.MediaPath;

import java.util.ArrayList;
import java.util.List;

public class FeaturedUsersView {
	private static final int PADDING = 1;
	/**
	 * Static, so the first measured row height is reused by every instance afterwards.
	 */
	private static int featuredHeight = 0;
	
	private final BaseFragment fragment;
	private final LinearLayout featuredUsersLayout;
	
	public FeaturedUsersView(BaseFragment fragment, View view) {
		this.fragment = fragment;
		featuredUsersLayout = (LinearLayout) view.findViewById(R.id.featured_users);
	}	
	
	protected void loadImages(final List<Media> medias) {
		if (featuredHeight == 0) {
			featuredHeight = featuredUsersLayout.getHeight();
		}

		// Polls every 50 ms until the layout reports a nonzero height; each tile is then
		// featuredHeight wide and high.
		if (featuredHeight == 0) {
			// layout not measured yet, wait a bit and try again
			featuredUsersLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadImages(medias);
				}
			}, 50);
		} else {
			// Rebuilds from scratch, so repeated calls do not stack up tiles.
			featuredUsersLayout.removeAllViews();
			
			if (Conf.currentUser != null && 
				Conf.currentUser.profile_image != null &&
				Conf.currentUser.profile_image.id > 1) {
				View addMe = View.inflate(featuredUsersLayout.getContext(), R.layout.featured_users_add_me, null);
				AsyncImageView profile = (AsyncImageView) addMe.findViewById(R.id.pic);
				profile.setShowLoading(false);
				profile.getUrl(Conf.currentUser.profile_image.getUrl(MediaPath.MediaPathSize.THUMB));
				addMe.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						fragment.addFragment(new GetOnTopFragment());
					}
				});
				
				featuredUsersLayout.addView(addMe);
			}
			
			for (Media media : medias) {
				String url = media.getUrl(MediaPath.MediaPathSize.THUMB_2);
				if (url != null) {
					AsyncImageView img = new AsyncImageView(featuredUsersLayout.getContext());
					img.setShowLoading(false);
					img.getUrl(url);
					img.setLayoutParams(new LinearLayout.LayoutParams(featuredHeight, featuredHeight));
					img.setPadding(PADDING, 0, PADDING, 0);
					// Tapping a thumbnail runs the click listener of the user who owns that media.
					img.setOnClickListener(media.user.clickListener);
					featuredUsersLayout.addView(img);
				}
			}
		}
	}
	
	public static class FeaturedUsersProvider {
		public final ArrayList<Media> medias = new ArrayList<Media>();
		/**
		 * Prevents overlapping requests: a refresh called while one is in flight returns at once.
		 */
		private boolean refreshing = false;
		
		public void load(FeaturedUsersView view) {
			if (medias.size() > 0) {
				view.loadImages(medias);
			} else {
				refresh(view);
			}
		}
		
		public void refresh(final FeaturedUsersView view) {
			if (refreshing) {
				return;
			}
			refreshing = true;
			// Cleared before the request, so getSize reports 0 while loading. A failed request
			// leaves the list empty, so the next load tries again.
			medias.clear();
			App.api.getFeaturedUsers(new API.APICallback<MediaListResult>() {
				@Override
				public void gotAPI(MediaListResult apiResult) {
					refreshing = false;
					
					medias.addAll(apiResult.media);
					if (view != null) {
						view.loadImages(medias);
					}
				}
				
				@Override
				public void requestFailed() {
					refreshing = false;
				}
			});
		}
		
		public int getSize() {
			return medias.size();
		}
	}
}
