/*
 * Text field that suggests users, tags, interests and places for the space-separated word being
 * typed, and reports the chosen one by its type. The adapter's filter calls the search API off the
 * UI thread and publishes a capped, ordered list. Picking a user or tag inserts its text form. A
 * key listener deletes an inserted user span in one keystroke, and an optional counter shows the
 * characters left against a length limit.
 */
package com.on.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.on.android.App;
import com.on.android.Conf;
import com.on.api.result.SearchSuggestionResult;
import com.on.model.Suggestion;
import com.on.model.Tag;
import com.on.model.suggestion.GeoSuggestion;
import com.on.model.suggestion.InterestSuggestion;
import com.on.model.suggestion.NoResultsSuggestion;
import com.on.model.suggestion.UserSuggestion;
import com.on.utils.SpaceTokenizer;

import java.util.ArrayList;

public class SuggestionEditText extends MultiAutoCompleteTextView {

	private SuggestionAdapter adapter;
		
	/**
	 * When true, every token of three or more characters is searched; when false, only tokens
	 * starting with "#" or "@" are.
	 */
	public boolean searchAll = true;
	
	/**
	 * Sent to the search API with each query; 0 when unset.
	 */
	public int media_id = 0;
	public int status_id = 0;
	
	public SuggestionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new SuggestionAdapter(context);
        setAdapter(adapter);
        // Tokens are split at spaces, so suggestions apply to the current word rather than the
        // whole text.
        setTokenizer(new SpaceTokenizer());
        
        // Filtering starts only once the token has three characters.
        setThreshold(3);
         
        setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// NoResultsSuggestion, and any type not listed, matches no branch, so picking it
				// is not reported.
				Suggestion suggestion = adapter.getItem(position);
				if (suggestion != null && clickListener != null) {
					if (suggestion instanceof UserSuggestion) {
						clickListener.userClicked((UserSuggestion) suggestion);
					} else if (suggestion instanceof Tag) {
						clickListener.tagClicked((Tag) suggestion);
					} else if (suggestion instanceof GeoSuggestion) {
						clickListener.geoClicked((GeoSuggestion) suggestion);
					} else if (suggestion instanceof InterestSuggestion) {
						clickListener.interestClicked((InterestSuggestion) suggestion);
					}
				}
			}
		});
        
        // Remove a highlighted user name as a whole instead of individual characters
        setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View arg0, int keyCode, KeyEvent event) {
				boolean consumed = false;
                Editable buffer = getText();                
                int selection_start = Selection.getSelectionStart(buffer);
                int selection_end = Selection.getSelectionEnd(buffer);
               
                // A delete key pressed with the caret inside or touching a user-name span deletes
                // the whole span and is consumed. Any other key passes through.
                if (selection_start == selection_end && keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                        UserSuggestion.UserSuggestionSpan[] link = buffer.getSpans(selection_start, selection_end, UserSuggestion.UserSuggestionSpan.class);
                        // Only the first span at the caret is removed. Its bounds are read while
                        // the span is still attached.
                        if (link.length > 0) {
                                buffer.replace(buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]), "");
                                buffer.removeSpan(link[0]);
                                consumed = true;
                        }
                }
                return consumed;
			}
		});
        
        addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {			
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {				
			}
			
			@Override
			public void afterTextChanged(Editable text) {

				// Does nothing until attachCharacterCountListener has supplied a counter and a
				// positive limit. Example: with a limit of 140 and 100 characters, it shows "40
				// chars remaining". The counter becomes visible on the first text change.
				if(text != null && characterCounter != null && maxCount > 0){
					int count = maxCount - text.length();
					
					characterCounter.setText("" + count + " chars remaining");
					if(characterCounter.getVisibility() != View.VISIBLE){
						characterCounter.setVisibility(View.VISIBLE);
					}
				}
			}
		});
    }
	
	public interface SuggestionClickListener {
		public void userClicked(UserSuggestion user);
		public void tagClicked(Tag tag);
		public void geoClicked(GeoSuggestion geo);
		public void interestClicked(InterestSuggestion interest);
	}
	
	public void setSuggestionClickListener(SuggestionClickListener l) {
		clickListener = l;
	}
	
	/**
	 * setFilters replaces any filters already on the view with a single length cap of maxCount.
	 */
	public void attachCharacterCountListener(TextView characterCounter, int maxCount){
		this.characterCounter = characterCounter;
		this.maxCount = maxCount;
		
		setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxCount) });
	}
	
	/**
	 * getCount and getItem read data, not the base adapter's storage, so the dropdown changes only
	 * when publishResults swaps the list.
	 */
	public class SuggestionAdapter extends ArrayAdapter<Suggestion> implements Filterable {

		private Context context;
		private ArrayList<Suggestion> data = new ArrayList<Suggestion>();

		public SuggestionAdapter(Context context) {
			super(context, 0);
			this.context = context;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Suggestion getItem(int position) {
			return data.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Suggestion suggestion = getItem(position);
			View view;
			// Each suggestion builds its own row view; convertView is not reused.
			if (suggestion != null) {
				view = suggestion.getView(context);
			} else {
				TextView textView = new TextView(context);
				textView.setText(getItem(position).toString());
				view = textView;
			}
			return view;
		}

		
		@Override
		public Filter getFilter() {
			return new Filter(){

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
						FilterResults filterResults = new FilterResults();
	                    ArrayList<Suggestion> arrList = new ArrayList<Suggestion>();
	                    
	                    if (constraint != null) {
	                                       	
	                    	String constraintStr = constraint.toString();
	                    	SearchSuggestionResult sr = null;
	                    	
	                    	// search only for "#" or "@" prefixes,
	                    	// unless the flag searchAll is set, then search every time
	                    	if (searchAll || constraintStr.startsWith("#") || constraintStr.startsWith("@")) {
	                    		// the search API takes "user:" and "tag:" instead of "@" and "#"
	                            sr = App.api.getSearchSuggestions(constraintStr.replace("@","user:").replace("#","tag:"),
	    	                    			media_id,
	    	                    			status_id);
	                        }
	                        
	                        // sr stays null when the prefix rule skips the query, leaving an empty
	                        // list. A reply with nothing in it instead yields the
	                        // NoResultsSuggestion row.
	                        if(sr != null) {
	                        	
	                        	Conf.l("Result not null, tags: " + sr.tags + ", interests: " + sr.interests + ", geo: " + sr.geo + " users: " + sr.users);
	                        	
	                        	// The order is tags, interests, places, then users, and each of
	                        	// the first three is capped at three. Example: 5 tags, 1 interest,
	                        	// no places and 4 users give 3 + 1 + 0 + 4 = 8 rows.
	                        	if(sr.tags != null) {
	                        		int len = Math.min(3, sr.tags.size());
	                        		arrList.addAll(sr.tags.subList(0, len));
	                        	}

	                        	if(sr.interests != null) {
	                        		int len = Math.min(3, sr.interests.size());
	                        		arrList.addAll(sr.interests.subList(0, len));
	                        	}
	                        	
	                        	if(sr.geo != null) {
	                        		int len = Math.min(3, sr.geo.size());
	                        		arrList.addAll(sr.geo.subList(0, len));
	                        	}
	                        	
	                        	if(sr.users != null)
	                        		arrList.addAll(sr.users);
	                        	
	                        	if(arrList.size() == 0)
	                        		arrList.add(new NoResultsSuggestion());
	                        }
	                        
	                        // publishResults reads count to choose between refreshing and
	                        // invalidating the dropdown.
	                        filterResults.values = arrList;
	                        filterResults.count = arrList.size();
	                    }
	                    return filterResults;
	            }

				@Override
	            protected void publishResults(CharSequence contraint, FilterResults results) {
					// The list is replaced here, on the UI thread, where the dropdown reads it.
					if (results != null && results.values != null) {
						// values is either the ArrayList built in performFiltering or null; null
						// keeps the previous list, and with count 0 the adapter is invalidated.
						data = (ArrayList<Suggestion>) results.values;
					}
					if (results != null && results.count > 0) {
						notifyDataSetChanged();
	                } else {
	                    notifyDataSetInvalidated();
	                }               
	            }

				@Override
	            public CharSequence convertResultToString(Object resultValue) {
					if (resultValue instanceof UserSuggestion) {
	                    return ((UserSuggestion)resultValue).toCharSequence();
	                } else if (resultValue instanceof Tag) {
	                    return ((Tag)resultValue).toCharSequence();
	                }
	                return super.convertResultToString(resultValue);
	            }				
			};
		}
	}

	/**
	 * Set through setSuggestionClickListener; while it is null, picks are not reported.
	 */
	private SuggestionClickListener clickListener = null;

	private TextView characterCounter = null;
	
	private int maxCount = 0;
}
