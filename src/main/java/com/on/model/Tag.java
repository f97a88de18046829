/*
 * Models a hashtag that acts as both a suggestion and a search. toString prefixes the tag with
 * "#", and that text is used for the row title and for toCharSequence. performSearch asks App.api
 * for topics matching the tag's id and hands the result to the caller's callback. getView inflates
 * a search row with the icon hidden and a picture count shown only when there are matches.
 */
package com.on.model;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.on.android.App;
import com.on.android.Conf;
import com.on.android.R;
import com.on.api.API;
import com.on.api.result.TopicListResult;
import com.on.model.suggestion.Search;

import java.io.Serializable;

public class Tag implements Suggestion, Search, Serializable {

    public int id;
    public String tag;
    public int search_match_cnt;

    public SuggestionType getType() { return SuggestionType.TAG; }
    /**
     * Colours the tag text blue; tapping it does nothing, because onClick is empty.
     */
    public static class TagSuggestionSpan extends ClickableSpan {
        public void updateDrawState(TextPaint tp) {
            tp.setColor(Conf.appContext.getResources().getColor(R.color.blue));
        }

        public void onClick(View v) {}
    }

    @Override
    public void performSearch(API.APICallback<TopicListResult> callback) {
        App.api.searchTag(id, callback);
    }

    @Override
    public Intent getSearchIntent(Context context) {
        return null;
    }

    @Override
    public View getView(Context context) {
        // Each call inflates a fresh row, since no view is reused.
        View v = View.inflate(context, R.layout.search_row, null);
        ((ImageView) v.findViewById(R.id.icon)).setVisibility(View.GONE);
        ((TextView) v.findViewById(R.id.title)).setText(this.toString());
        ((TextView) v.findViewById(R.id.search_count)).setText(String.format(context.getString(R.string.x_pics), search_match_cnt));
        ((TextView) v.findViewById(R.id.search_count)).setVisibility(search_match_cnt > 0 ? View.VISIBLE : View.GONE);
        return v;
    }

    public CharSequence toCharSequence() {
        String s = this.toString();
        SpannableString ss = new SpannableString(s);
        int len = ss.length();
        if(len > 0) {
            // The span covers the whole "#tag" string, so the entire tag takes the blue colour.
            ss.setSpan(new TagSuggestionSpan(), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }

    /**
     * A null tag yields "#null".
     */
    public String toString() { return "#" + tag; }
}
