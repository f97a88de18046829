/*
 * Fills a staggered grid with one cell per topic taken from a MasonryProvider, which holds the
 * data: count and items are read from it, and clear empties it and refreshes the grid. Each cell
 * shows an image sized for half the screen width and a mini profile of the topic's user. Status
 * updates also draw their text over a blurred image. Cells are recycled through convertView, so
 * each bind resets the views whose state depends on the topic.
 */
package com.on.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.on.activities.BaseActivity;
import com.on.android.Conf;
import com.on.android.Configuration;
import com.on.android.R;
import com.on.fragments.RefreshableBaseFragment;
import com.on.model.Media;
import com.on.model.MediaPath;
import com.on.model.StatusUpdate;
import com.on.model.User;
import com.on.model.interfaces.Topic;
import com.on.providers.MasonryProvider;
import com.on.view.AsyncImageView;
import com.on.view.AutoResizeTextView;

/**
 * Adapter for the Masonry grid UI
 *
 * @see com.on.providers.MasonryProvider
 */
public class MasonryAdapter extends BaseAdapter {

	private final Context context;
	private final MasonryProvider provider;

	public MasonryAdapter(Context context, MasonryProvider provider) {
		this.context = context;
		this.provider = provider;
	}

	public void clear() {
		provider.clear();
		notifyDataSetChanged();
	}

	/**
	 * Sets a scroll listener on the grid; a view holds one such listener, so this replaces any set
	 * earlier.
	 */
	public void attachScrollListener(final RefreshableBaseFragment fragment, StaggeredGridView masonry) {

		masonry.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

	}

	@Override
	public int getCount() {
		return provider.getSize();
	}

	@Override
	public Topic getItem(int position) {
		return provider.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final Topic topic = getItem(position);
		View view = convertView;

		if (view == null) {
			view = View.inflate(context, R.layout.masonry_cell, null);
		}

		// A Media topic shows itself, while a status update shows its author's profile image.
		Media media = null;
		if (topic instanceof Media) {
			media = (Media) topic;
		}
		else if (topic instanceof StatusUpdate) {
			media = ((StatusUpdate) topic).user.profile_image;
		}

		// The requested size is half the screen width; if no path fits, the full size is tried,
		// and with no path at all the cell is returned without being bound.
		int targetWidth = Conf.getScreenWidth() / 2;
		MediaPath mp = media.getSize(targetWidth);
		if (mp == null) {
			mp = media.getSize(MediaPath.MediaPathSize.FULL);
		}

		if (mp != null) {

			final ImageView popupHeart = (ImageView) view.findViewById(R.id.popup_heart);
			final AsyncImageView imageView = (AsyncImageView) view.findViewById(R.id.image);
			final AutoResizeTextView textOverlay = (AutoResizeTextView) view.findViewById(R.id.text_overlay);

			View miniProfile = view.findViewById(R.id.profile);
			TextView moreText = (TextView) view.findViewById(R.id.more);

			// The mini profile is filled only when the topic has a user; the photo and the name
			// both open that user.
			if (topic.user != null) {

				AsyncImageView profilePic = (AsyncImageView) miniProfile.findViewById(R.id.profile_pic);
				profilePic.setCircular(true);
				profilePic.setShowLoading(false);
				profilePic.setBackgroundColor(Color.TRANSPARENT);
				profilePic.getUrl(topic.user.getProfilePicUrl());
				profilePic.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						topic.user.show();
					}
				});

				topic.user.addBadges(miniProfile.findViewById(R.id.badge_holder), false);

				miniProfile.findViewById(R.id.online_now).setVisibility(topic.user.online_now == Configuration.YesNo.Y? View.VISIBLE : View.GONE);

				TextView nameText = (TextView) miniProfile.findViewById(R.id.name);
				nameText.setText(topic.user.name);
				nameText.setOnClickListener(topic.user.clickListener);

				((TextView) miniProfile.findViewById(R.id.age_location)).setText(topic.user.getAgeLocationText(User.LocationDisplay.CITY_AND_COUNTRY));

			}

			// The ratio passed is height over width, e.g. a 600 by 800 path gives 800 / 600 ≈
			// 1.33.
			imageView.setHeightRatio((float) mp.height / (float) mp.width);
			imageView.setBackgroundColor(Color.LTGRAY);
			imageView.setShowLoading(false);
			// Only status updates blur the picture, which then sits under their text overlay.
			imageView.setBlurred(topic instanceof StatusUpdate);
			imageView.getUrl(media.getUrl(mp));

			if (topic instanceof StatusUpdate) {

				textOverlay.setVisibility(View.VISIBLE);

				String text = ((StatusUpdate) topic).getText();
				// Newlines become spaces so the text runs as one paragraph in the overlay.
				text = text.replace("\n", " ");
				textOverlay.setText(text);

				// The overlay is sized from the image's measured size, which is known only after
				// layout; the listener removes itself on its first call so it runs once per bind,
				// and the resize is posted to run after the current layout pass.
				imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){

					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
						imageView.removeOnLayoutChangeListener(this);
						textOverlay.post(new Runnable() {
							@Override
							public void run() {
								int padding = BaseActivity.pixels(context, 10);
								// The overlay is inset by the padding on the sides and top and by
								// extra room below: for a 400 by 600 image and a padding of 20 it
								// gets 360 by 540, with 20 margins.
								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageView.getWidth() - padding * 2, imageView.getHeight() - padding * 3);
								params.setMargins(padding, padding, padding, padding);
								textOverlay.setLayoutParams(params);
							}
						});
					}
				});

			}
			else
				textOverlay.setVisibility(View.GONE);

			moreText.setOnClickListener(topic.user != null ? topic.user.clickListener : null);

			// consec counts extra photos; when positive the +N label is shown, e.g. consec 3
			// formats the string with 3.
			moreText.setVisibility(media.consec > 0 ? View.VISIBLE : View.GONE);
			if (media.consec > 0)
				moreText.setText(moreText.getContext().getString(R.string.plus_x_more_photos, media.consec));

			// The topic fills its own overlay values on the cell and wires the double-click
			// handler that uses the popup heart.
			topic.setOverlayValues(view);

			topic.attachDoubleClickListener(imageView, popupHeart, false);

		}

		return view;
	}

}
