/*
 * Caches a list row's child views once in the constructor and stores itself as the row's tag, so
 * the holder can later be fetched back from the same View instead of repeating the lookups.
 * setUser fills the profile picture, name, online marker, badges, rating, username and
 * age/location. The remaining setters each switch one optional part on or off, hiding it when the
 * input is empty or zero. The event image, unread icon and rating bar may be absent from some
 * layouts, which is why reset and setUser null-check them.
 */
package com.on.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.on.android.Conf;
import com.on.android.Configuration;
import com.on.android.R;
import com.on.model.Media;
import com.on.model.MediaPath;
import com.on.model.User;
import com.on.utils.Util;

public class UserRow {
	private View row;
	private AsyncImageView profileImage;
	private ImageView incomingUnreadMessage;
	private ImageView readStatusCheckmark;
	private ImageView onlineNow;
	private TextView nameText;
	private TextView usernameText;
	private TextView ageText;
	private TextView descriptionText;
	private TextView timestampText;
	private AsyncImageView eventImage;
	private LinearLayout badgeHolder;
	private RatingBar ratingBar;

	public UserRow(View row) {
		this.row = row;
		profileImage = (AsyncImageView) row.findViewById(R.id.profile_pic);
		incomingUnreadMessage = (ImageView) row.findViewById(R.id.message_icon);
		readStatusCheckmark = (ImageView) row.findViewById(R.id.read_check);
		onlineNow = (ImageView) row.findViewById(R.id.online_now);
		nameText = (TextView) row.findViewById(R.id.name);
		usernameText = (TextView) row.findViewById(R.id.username);
		ageText = (TextView) row.findViewById(R.id.age_location);
		descriptionText = (TextView) row.findViewById(R.id.description);
		timestampText = (TextView) row.findViewById(R.id.timestamp);
		eventImage = (AsyncImageView) row.findViewById(R.id.event_pic);
		badgeHolder = (LinearLayout) row.findViewById(R.id.badge_holder);
		ratingBar = (RatingBar) row.findViewById(R.id.user_rating);
		// Starts with the optional extras hidden, so a freshly built row shows none of them until
		// a setter turns them on.
		reset();
		row.setTag(this);
	}

	public View findViewById(int resId) {
		return row.findViewById(resId);
	}

	public void reset() {
		if (eventImage != null) {
			eventImage.setVisibility(View.GONE);
		}
		
		if (incomingUnreadMessage != null) {
			incomingUnreadMessage.setVisibility(View.GONE);
		}
		
		if (ratingBar != null) {
			ratingBar.setVisibility(View.GONE);
		}
	}

	/**
	 * A null user changes nothing, so a reused row keeps whatever the previous user put there.
	 */
	public void setUser(User user) {
		if (user != null) {
			profileImage.setCircular(true);
			profileImage.getUrl(user.getProfilePicUrl());
			profileImage.setOnClickListener(user.clickListener);
			nameText.setOnClickListener(user.clickListener);
			nameText.setText(user.name);
			onlineNow.setVisibility(user.online_now == Configuration.YesNo.Y ? View.VISIBLE : View.GONE);
			user.addBadges(badgeHolder, false);
			if (ratingBar != null) {
				// The rating is scaled from 0–100 to five stars: 80 gives (80/100)*5 = 4.0 stars.
				// A missing or non-positive rating hides the bar rather than showing zero stars.
				if (user.user_rating != null && user.user_rating.rating > 0) {
					ratingBar.setVisibility(View.VISIBLE);
					ratingBar.setRating((user.user_rating.rating/100.f)*5);
				}else{
					ratingBar.setVisibility(View.GONE);
				}
			}
			if (user.username != null && user.username.length() > 0) {
				usernameText.setOnClickListener(user.clickListener);
				usernameText.setText("@" + user.username);
				usernameText.setVisibility(View.VISIBLE);
			} else {
				usernameText.setVisibility(View.GONE);
			}
			// With a location the text is age plus location, such as "25 / City"; without one it
			// falls back to the age alone, and with neither the field is cleared and hidden.
			if (user.geo != null && user.geo.display != null && user.geo.display.length() > 0) {
				ageText.setText(user.age + " / " + user.geo.display);
				ageText.setVisibility(View.VISIBLE);				
			} else if (user.age > 0) {
				ageText.setText(user.age + "");
				ageText.setVisibility(View.VISIBLE);
			} else {
				ageText.setText("");
				ageText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Only the picture and name lose their listeners here; the username keeps any listener setUser
	 * attached.
	 */
	public void removeClickHandlers() {
		profileImage.setOnClickListener(null);
		nameText.setOnClickListener(null);
		
		// Make the views not clickable
		profileImage.setClickable(false);
		nameText.setClickable(false);
	}

	public void hideDescription() {
		setDescription(null);
	}

	/**
	 * The picture size is 30 passed through the current activity's pixels method; with no current
	 * activity it keeps its old size.
	 */
	public void makeSmall() {
		hideDescription();
		if (Conf.currentActivity != null) {
			int size = Conf.currentActivity.pixels(30);
			profileImage.setLayoutParams(new LinearLayout.LayoutParams(size, size));
		}
	}

	public void setMessageIcon(int resId) {
		// A resource id of 0 or less hides the icon.
		incomingUnreadMessage.setVisibility(resId > 0 ? View.VISIBLE : View.GONE);
		incomingUnreadMessage.setImageResource(resId);
	}

	public void setReadStatusCheckmark(boolean show) {
		readStatusCheckmark.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setDescription(String desc) {
		descriptionText.setVisibility(desc != null && desc.length() > 0 ? View.VISIBLE : View.GONE);
		descriptionText.setText(desc);
	}

	public void setTimestamp(int ctime) {
		// A time of 0 or less hides the field and clears its text, so Util.formatTime only ever
		// gets positive values.
		timestampText.setVisibility(ctime > 0 ? View.VISIBLE : View.GONE);
		timestampText.setText(ctime > 0 ? Util.formatTime(ctime) : "");
	}
	
	public void setMedia(Media media) {
		// Media counts only if it has a THUMB size, because only the thumbnail URL is loaded.
		boolean hasMedia = media != null && media.getSize(MediaPath.MediaPathSize.THUMB) != null;
		
		// Set visibility
		eventImage.setVisibility(hasMedia ? View.VISIBLE : View.GONE);
		if (hasMedia) {
			String url = media.getUrl(MediaPath.MediaPathSize.THUMB);
			eventImage.getUrl(url);
		}
	}
}
