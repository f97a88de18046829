/*
 * Turns tags, mentions and, for support accounts, URLs in a text into pending spans with offsets.
 * getSpannedText then applies them as clickable, bold, link-coloured ranges.
 */
package com.on.utils;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.on.model.LinkableText;
import com.on.model.Mention;
import com.on.model.TagReplacement;
import com.on.model.User;
import com.on.utils.spans.PendingSpan;
import com.on.utils.spans.SpanBuilder;
import com.on.utils.spans.TagClickSpan;
import com.on.utils.spans.UrlClickSpan;
import com.on.utils.spans.UserClickSpan;

import java.net.URL;
import java.util.List;

public class StringUtils {
	/**
	 * Offsets are shifted by startingOffset so the spans fit a longer string that this text is
	 * placed into.
	 */
	public static void populateSpansForText(User user, LinkableText comment, int startingOffset, List<PendingSpan> spans) {
		String text = comment.getText();
		if (comment.getTags() != null) {
			for (TagReplacement tagReplacement : comment.getTags()) {
				// indexOf finds the first occurrence, so two entries with the same match string
				// get the same range.
				int index = text.indexOf(tagReplacement.match);
				int length = tagReplacement.match.length();
				
				spans.add(new PendingSpan(startingOffset + index, startingOffset + index + length, tagReplacement.tag));
			}
		}
		
		if (comment.getMentions() != null) {
			for (Mention mention : comment.getMentions()) {
				int index = text.indexOf(mention.match);
				int length = mention.match.length();
				
				spans.add(new PendingSpan(startingOffset + index, startingOffset + index + length, mention.user));
			}
		}
		
		if (user.isSupportAccount()) {
			// Splitting on single whitespace characters keeps offsets exact. For "a  b" the parts
			// are "a", "" and "b", so they start at 0, 2 and 3, each step adding the part length
			// plus one separator.
			String[] parts = comment.getText().split("\\s");
			for (String part : parts) {
				try {
					// The URL constructor throws for text without a known protocol, and such parts
					// get no span.
					new URL(part);
					spans.add(new PendingSpan(startingOffset, startingOffset + part.length(), part));
				} catch (Exception e) { }
				
				startingOffset += part.length() + 1;
			}
		}
	}
	

	public static Spannable getSpannedText(String text, List<PendingSpan> spans) {
		// Null text gives a null result, and no spans are applied.
		Spannable spannable = text == null ? null : Spannable.Factory.getInstance().newSpannable(text);

		if (spannable != null && spans != null) {
			for (PendingSpan span : spans) {
				
				ClickableSpan clickSpan = null;
				if (span.type == PendingSpan.SpanType.USER)
					clickSpan = new UserClickSpan(span.user);
				if (span.type == PendingSpan.SpanType.TAG)
					clickSpan = new TagClickSpan(span.tag);
				if (span.type == PendingSpan.SpanType.URL)
					clickSpan = new UrlClickSpan(span.url);
				
				spannable.setSpan(clickSpan, span.start, span.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.setSpan(new StyleSpan(Typeface.BOLD), span.start, span.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.setSpan(new ForegroundColorSpan(SpanBuilder.linkColor), span.start, span.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		return spannable;
	}
}
