/*
 * Runs a live text search: each edit of the input field, once trimmed, triggers a suggestion
 * lookup that fills a list of tags, interests, places and users. The shared results list is the
 * adapter's only data, and search refills it either from an in-memory cache keyed by the query or
 * from the API. A response is applied only if its query is still the latest, so a slow reply
 * cannot overwrite newer results. Tapping a user suggestion shows it, and tapping a Search opens
 * SearchResultsFragment.
 */
package com.on.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.on.android.App;
import com.on.android.R;
import com.on.api.API;
import com.on.api.result.SearchSuggestionResult;
import com.on.model.Suggestion;
import com.on.model.suggestion.NoResultsSuggestion;
import com.on.model.suggestion.Search;
import com.on.model.suggestion.SearchingSuggestion;
import com.on.model.suggestion.UserSuggestion;

import java.util.ArrayList;
import java.util.HashMap;

public class TextSearchFragment extends BaseFragment {
	private TextSearchAdapter adapter;
	/**
	 * Last query passed to search, already trimmed; null until the first edit.
	 */
	private String searchString;

	private ListView list;
	private EditText input;
	private final ArrayList<Suggestion> results = new ArrayList<Suggestion>();
	/**
	 * Maps a query string to its own copy of the suggestions shown for it; only successful
	 * responses are stored.
	 */
	private final HashMap<String, ArrayList<Suggestion>> cache = new HashMap<String, ArrayList<Suggestion>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setShowNavbar(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.text_search, container, false);

		list = (ListView) findViewById(R.id.list);
		input = (EditText) findViewById(R.id.input);

		adapter = new TextSearchAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Suggestion suggestion = adapter.getItem(position);
				// getItem returns null for a position outside the list, so a stale click does
				// nothing.
				if (suggestion != null) {
					if (suggestion instanceof UserSuggestion) {
						((UserSuggestion) suggestion).show();
					} else if (suggestion instanceof Search) {
						SearchResultsFragment f = new SearchResultsFragment();
						f.setSearch((Search) suggestion);
						activity.addFragment(f);
					}
				}
			}
		});

		input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String search = s.toString();
				if (search == null) {
					return;
				}
				// The comparison is trimmed and case-insensitive, so trailing spaces or a change
				// of letter case alone start no new search; "Paris " after "paris" is skipped.
				if (!search.trim().equalsIgnoreCase(searchString)) {
					search(search.trim());
				}
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		activity.setTitle(getTitle());

		input.requestFocus();
		input.requestFocusFromTouch();

		// The keyboard is forced open only when no query has been entered, so coming back with
		// text already typed leaves it as it is.
		if (searchString == null || searchString.length() == 0) {
			InputMethodManager lManager = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			lManager.toggleSoftInputFromWindow(input.getApplicationWindowToken(),
					InputMethodManager.SHOW_FORCED, 0);
		}
	}

	@Override
	public String getTitle() {
		return "Text Search";
	}

	/**
	 * Clears the list first so old results never show under a new query; an empty query stops
	 * there and leaves the list blank.
	 */
	private void search(final String search) {
		searchString = search;

		results.clear();
		adapter.notifyDataSetChanged();

		if (search.length() == 0) {
			return;
		}

		final ArrayList<Suggestion> cached = cache.get(searchString);
		if (cached != null) {
			results.addAll(cached);
			adapter.notifyDataSetChanged();
		} else {
			// Placeholder row shown until the response or the failure replaces it.
			results.add(new SearchingSuggestion());
			adapter.notifyDataSetChanged();

			App.api.getSearchSuggestions(search,
					new API.APICallback<SearchSuggestionResult>() {
						@Override
						public void gotAPI(SearchSuggestionResult apiResult) {
							// Reference comparison: it holds only while no later search call has
							// replaced searchString, so responses to superseded queries are
							// dropped.
							if (searchString == search) {
								results.clear();
								if (apiResult.tags != null) {
									// Tags, interests and places are each capped at 10 entries,
									// users are not; 15 tags and 3 places give 13 rows before the
									// users.
									int end = Math.min(10,
											apiResult.tags.size());
									results.addAll(apiResult.tags.subList(0,
											end));
								}
								if (apiResult.interests != null) {
									int end = Math.min(10,
											apiResult.interests.size());
									results.addAll(apiResult.interests
											.subList(0, end));
								}
								if (apiResult.geo != null) {
									int end = Math.min(10, apiResult.geo.size());
									results.addAll(apiResult.geo
											.subList(0, end));
								}
								if (apiResult.users != null) {
									results.addAll(apiResult.users);
								}
								if (results.size() == 0) {
									results.add(new NoResultsSuggestion());
								}

								// A separate copy is cached because results is cleared by the next
								// search.
								ArrayList<Suggestion> copy = new ArrayList<Suggestion>(
										results.size());
								copy.addAll(results);
								cache.put(searchString, copy);

								adapter.notifyDataSetChanged();
							}
						}

						@Override
						public void requestFailed() {
							// A failure shows the no-results row but is not cached, so the same
							// query is requested again next time.
							if (searchString == search) {
								results.clear();
								results.add(new NoResultsSuggestion());
								adapter.notifyDataSetChanged();
							}
						}
					});
		}
	}

	private class TextSearchAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return results.size();
		}

		@Override
		public Suggestion getItem(int position) {
			// An out-of-range position is caught here and gives null instead of throwing.
			Suggestion s = null;
			try {
				s = results.get(position);
			} catch (Exception e) {
			}
			return s;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Suggestion s = getItem(position);
			if (s != null) {
				view = s.getView(activity);
			} else {
				TextView textView = new TextView(activity);
				view = textView;
				textView.setText(getItem(position).toString());
			}
			return view;
		}
	}
}
