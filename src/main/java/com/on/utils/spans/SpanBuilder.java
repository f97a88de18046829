/*
 * Accumulates plain text while recording PendingSpan ranges for users. build() then turns the text
 * into a Spannable with a clickable, bold, link-coloured span over each recorded range. Offsets
 * come from the text length at append time, so appends must happen in display order.
 */
package com.on.utils.spans;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.on.android.Conf;
import com.on.android.R;
import com.on.model.User;

import java.util.ArrayList;
import java.util.List;

public class SpanBuilder {
	/**
	 * Resolved once when the class loads, so Conf.appContext must be set before SpanBuilder is
	 * first used.
	 */
	public static final int linkColor = Conf.appContext.getResources().getColor(R.color.blue);
	
	public String text = "";
	public List<PendingSpan> spans = new ArrayList<PendingSpan>();
	
	public void append(String string) {
		this.text += string;
	}
	
	public void append(User user) {
		if (user != null) {
			if (user.id == Conf.currentUserId) {
				this.append("you", user);
			} else {
				this.append(user.name, user);
			}
		}
	}
	
	public void append(String label, User user) {
		if (label != null && user != null) {
			// The span starts at the current end of the text; e.g. text "hi " (length 3) plus
			// label "ann" gives the range 3 to 6.
			int start = this.text.length();
			int end = start + label.length();
			this.spans.add(new PendingSpan(start, end, user));
			this.text += label;
		}
	}
	
	public Spannable build() {
		Spannable returnText = Spannable.Factory.getInstance().newSpannable(text);
		
		if (spans != null) {
			for (PendingSpan span : spans) {
				// Only USER spans get a UserClickSpan; every other type gets a TagClickSpan built
				// from span.tag.
				returnText.setSpan((span.type == PendingSpan.SpanType.USER) ? 
							  new UserClickSpan(span.user) : 
							  new TagClickSpan(span.tag), 
								    span.start, 
								    span.end, 
								    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				returnText.setSpan(new StyleSpan(Typeface.BOLD), span.start, span.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				returnText.setSpan(new ForegroundColorSpan(linkColor), 
						span.start, 
						span.end, 
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return returnText;
	}
}
