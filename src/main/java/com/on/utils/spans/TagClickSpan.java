package com.on.utils.spans;

import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import com.on.activities.NavbarBaseActivity;
import com.on.model.Tag;

/**
 * Opens the search results for the tag. Tag has no search intent of its own, so the results
 * screen gets the tag as its "search" and runs its performSearch.
 */
public class TagClickSpan extends ClickableSpan {
	private final Tag tag;

	public TagClickSpan(Tag tag) {
		this.tag = tag;
	}

	@Override
	public void onClick(View widget) {
		Intent i = new Intent(widget.getContext(), NavbarBaseActivity.class);
		i.setData(Uri.parse("http://app.sample.example/search"));
		i.putExtra("search", tag);
		UrlClickSpan.start(widget, i);
	}
}
