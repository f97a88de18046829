/*
 * Contract for suggestion list entries: a SuggestionType, a row View and display text.
 */
package com.on.model;

import android.content.Context;
import android.view.View;

public interface Suggestion {

    public SuggestionType getType();
    public View getView(Context context);
    public String toString();

    public enum SuggestionType { TAG, USER, GEO, USER_DETAIL, INTEREST, DUMMY };
}
