/*
 * Paints a whole string as one tappable span in the app's blue and runs the given Runnable on tap.
 * The constructor is private, so makeText is the only way to build one.
 */
package com.on.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.on.android.Conf;
import com.on.android.R;

/**
 * A link-coloured span that runs a Runnable when tapped. The TextView showing it needs a
 * LinkMovementMethod.
 */
public class ONClickableSpan extends ClickableSpan {
	private final Runnable onClick;

	private ONClickableSpan(Runnable onClick) {
		this.onClick = onClick;
	}

	/**
	 * A null text becomes an empty string, so the span then covers 0 characters.
	 * SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge outside the span.
	 */
	public static CharSequence makeText(String text, Runnable onClick) {
		SpannableString s = new SpannableString(text == null ? "" : text);
		s.setSpan(new ONClickableSpan(onClick), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		// Only the colour is set. Skipping super leaves out ClickableSpan's default underline.
		// Conf.appContext must already be set, because it is dereferenced here.
		ds.setColor(Conf.appContext.getResources().getColor(R.color.blue));
	}

	@Override
	public void onClick(View widget) {
		// With a null Runnable, the span is coloured but does nothing.
		if (onClick != null) {
			onClick.run();
		}
	}
}
