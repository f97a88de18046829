package com.on.utils.spans;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import com.on.activities.BaseActivity;

/**
 * Opens the URL in the browser.
 */
public class UrlClickSpan extends ClickableSpan {
	private final String url;

	public UrlClickSpan(String url) {
		this.url = url;
	}

	@Override
	public void onClick(View widget) {
		start(widget, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Starts intent from the tapped view's screen, keeping the current tab on a BaseActivity.
	 */
	static void start(View widget, Intent intent) {
		Context context = widget.getContext();
		if (context instanceof BaseActivity) {
			((BaseActivity) context).startActivitySameTab(intent);
		} else {
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		}
	}
}
