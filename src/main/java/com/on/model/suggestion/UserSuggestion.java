/*
 * A user entry in search suggestions: it renders a compact UserRow without click handlers or a
 * description, and it turns itself into "@name" text carrying a blue span that holds the user.
 */
package com.on.model.suggestion;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.on.android.Conf;
import com.on.android.R;
import com.on.model.Suggestion;
import com.on.model.User;
import com.on.view.UserRow;

public class UserSuggestion extends User implements Suggestion {
	
	@Override
	public SuggestionType getType() {
		return SuggestionType.USER;
	}
	
	@Override
	public View getView(Context context) {
		View rowView = View.inflate(context, R.layout.user_row, null);
		
		UserRow userRow = new UserRow(rowView);
		userRow.setUser(this);
		userRow.removeClickHandlers();
		userRow.makeSmall();
		userRow.hideDescription();
		userRow.setTimestamp(0);
		
		return rowView;
	}
	
	public CharSequence toCharSequence() {
		String text = this.toString();
		SpannableString spannable = new SpannableString(text);
		int length = spannable.length();
		if (length > 0) {
			spannable.setSpan(new UserSuggestionSpan(this), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}
	
	@Override
	public String toString() {
		return "@"+this.name;
	}
	
	
	public class UserSuggestionSpan extends ClickableSpan {
		public final UserSuggestion user;
		public UserSuggestionSpan(UserSuggestion user) {
			this.user = user;
		}
		/**
		 * The color comes from app resources through Conf.appContext; clicks on the span do
		 * nothing.
		 */
		@Override public void updateDrawState(TextPaint ds) {
			ds.setColor(Conf.appContext.getResources().getColor(R.color.blue));
		}
		@Override public void onClick(View widget) {}
	}
}
