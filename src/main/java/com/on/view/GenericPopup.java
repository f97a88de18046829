/*
 * Shows a popup described by its public fields. It shows at most once per timeout window, as
 * either an image dialog or a text dialog with up to three buttons. show fills null fields with
 * defaults, hashes the JSON form of the whole object, and uses that hash as a user-preference key
 * storing when it was last shown. Button actions and the image's click URL are opened with a view
 * intent.
 */
package com.on.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.on.android.Conf;
import com.on.android.R;
import com.on.utils.UserPrefs;
import com.on.utils.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GenericPopup implements Serializable {

	public String title;
	public String message;
	public String icon_url;
	public String action;
	/**
	 * Seconds between repeat showings; the default, 60 * 60 * 24, is one day. Zero means the popup
	 * is shown only once.
	 */
	public int timeout = 60 * 60 * 24;

	public ClickablePopupImage image;
	public List<PopupButton> buttons = new ArrayList<PopupButton>();

	public static class PopupButton {
		public String name;
		public String action;

		public PopupButton(String name, String action) {
			this.name = name;
			this.action = action;
		}

	};

	public static class ClickablePopupImage {
		public String image_url;
		public String click_url;
	};

	/**
	 * Returns true only when a dialog was shown. Defaults are filled before hashing, so the key
	 * reflects the filled-in object. Every serialized field feeds the hash, so changing any text,
	 * URL or timeout starts a fresh history.
	 */
	public boolean show(final Context context) {

		// With no title, message or image there is nothing to show.
		if (context == null || (title == null && message == null && image == null)) { return false; }

		if (title == null) {
			title = "";
		}

		if (message == null) {
			message = "";
		}

		if (icon_url == null) {
			icon_url = "";
		}

		if (buttons == null) {
			buttons = new ArrayList<PopupButton>();
		}

		// A popup with no buttons still gets one, so the text dialog always has a way to close.
		if (buttons.size() == 0) {
			buttons.add(new PopupButton("OK", null));
		}

		// Whole seconds, the same unit as the stored timestamp and timeout.
		int timestamp = (int) (System.currentTimeMillis() / 1000L);

		String md5 = Util.md5(Conf.gson.toJson(this));

		int lastTimestamp = Conf.getUserPrefs().getInt("popup_" + md5, 0);

		// With timeout 0, any stored timestamp blocks the popup for good; an unseen popup reads 0
		// and falls through. Example: last shown at 1000 with timeout 86400, it shows again only
		// once now reaches 87400.
		if (!(timeout == 0 && lastTimestamp > 0)) {

			if (timestamp >= (lastTimestamp + timeout)) {

				// we've passed the timeout--2 ways to show it
				UserPrefs.putInt("popup_" + md5, timestamp);

				// A missing or empty image URL falls back to the text layout.
				if (image != null && image.image_url != null && image.image_url.length() > 0) {
					showImagePopup(context);
				} else {
					
					showTextPopup(context);
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Needs image to be non-null, and the layout's root must be an AsyncImageView because it is
	 * cast directly.
	 */
	public void showImagePopup(final Context context) {
		View popupView = View.inflate(context, R.layout.generic_image_dialog, null);

		final AsyncImageView v = (AsyncImageView) popupView;
		v.setShowLoading(true);
		v.getUrl(image.image_url);

		final Dialog dialog = new AlertDialog.Builder(context).setView(popupView)
				.setPositiveButton(R.string.close, null).create();

		// Without a click URL the image does nothing when tapped, and only the close button
		// dismisses the dialog.
		if (image.click_url != null && image.click_url.length() > 0) {
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(image.click_url));
					context.startActivity(intent);
				}
			});
		}

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
	}

	public void showTextPopup(final Context context) {
		try {

			final Dialog dialog = new Dialog(context, R.style.ActivityDialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			dialog.setContentView(R.layout.generic_dialog);

			((TextView) dialog.findViewById(R.id.title))
					.setText(title);
			((TextView) dialog.findViewById(R.id.desc))
					.setText(message);
			
			// show leaves icon_url non-null, so its length alone chooses between the remote icon
			// and the launcher icon.
			if(icon_url.length() > 0) {
			((AsyncImageView) dialog.findViewById(R.id.image))
	         		.getUrl(icon_url);
			}
			
			else {
				((AsyncImageView) dialog.findViewById(R.id.image))
         		.setImageResource(R.drawable.ic_launcher);
			}
			
			// Slots button1 to button3 are looked up by name. Buttons past the third are never
			// displayed, unused slots are hidden, and a slot the layout lacks is skipped.
			for (int i = 0; i < 3; i++) {
				TextView btnView = ((TextView) dialog
						.findViewById(getResource("id/button" + (i + 1), context)));

				if (btnView != null) {

					if (buttons.size() > i) {

						final PopupButton button = buttons.get(i);

						btnView.setText(button.name);

						btnView.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {

								try {
									// An empty or null action only dismisses. If startActivity
									// throws, dismiss is skipped and the dialog stays open.
									if (button.action != null && button.action.length() > 0) {
										Intent intent = new Intent(Intent.ACTION_VIEW,
												Uri.parse(button.action));
										context.startActivity(intent);
									}
									dialog.dismiss();
								} catch (Exception e) {
									// just in case
								}

							}

						});

					} else {
						btnView.setVisibility(View.GONE);
					}
				}
			}

			dialog.show();

		} catch (Exception e) {
			// just in case
		}

	}

	/**
	 * Resolves a name such as "id/button2" in this app's package. The type is part of the name, so
	 * the type argument is null. The result is 0 when no such resource exists.
	 */
	public int getResource(String id, Context context) {
		String packageName = context.getPackageName();

		Resources resources = context.getResources();

		return resources.getIdentifier(id, null, packageName);

	}

}
