package com.on.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;

import com.on.android.App;
import com.on.android.Conf;
import com.on.api.result.GeoSuggestionResult;
import com.on.model.Suggestion;
import com.on.model.Tag;
import com.on.model.suggestion.GeoSuggestion;
import com.on.model.suggestion.NoResultsSuggestion;
import com.on.model.suggestion.UserSuggestion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Location field that suggests places from the server as the whole text is typed (place names
 * hold spaces, so unlike SuggestionEditText it is not tokenized). Picking one puts its name in the
 * field and reports it through geoClicked.
 */
public class GeoSuggestionEditText extends AutoCompleteTextView {

	/**
	 * Only geoClicked is called: the field offers places alone.
	 */
	public interface SuggestionClickListener {
		public void userClicked(UserSuggestion user);
		public void tagClicked(Tag tag);
		public void geoClicked(GeoSuggestion geo);
	}

	private final GeoAdapter adapter;
	private SuggestionClickListener clickListener = null;

	public GeoSuggestionEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		adapter = new GeoAdapter(context);
		setAdapter(adapter);
		// Like SuggestionEditText, nothing is looked up before 3 characters.
		setThreshold(3);

		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Suggestion suggestion = adapter.getItem(position);
				if (suggestion instanceof GeoSuggestion && clickListener != null) {
					clickListener.geoClicked((GeoSuggestion) suggestion);
				}
			}
		});
	}

	public void setSuggestionClickListener(SuggestionClickListener l) {
		clickListener = l;
	}

	private class GeoAdapter extends ArrayAdapter<Suggestion> {

		GeoAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getItem(position).getView(getContext());
		}

		@Override
		public Filter getFilter() {
			return new Filter() {
				/**
				 * Runs on the filter's worker thread, so the synchronous request is allowed here.
				 * Local places come first, then global ones not already listed.
				 */
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					if (constraint == null) {
						return results;
					}
					List<Suggestion> list = new ArrayList<Suggestion>();
					try {
						GeoSuggestionResult result = App.api.getGeoSuggestion(constraint.toString().trim());
						HashSet<Integer> ids = new HashSet<Integer>();
						if (result != null) {
							for (List<GeoSuggestion> part : Arrays.asList(result.local, result.global)) {
								if (part != null) {
									for (GeoSuggestion geo : part) {
										if (ids.add(geo.id)) list.add(geo);
									}
								}
							}
						}
					} catch (Exception e) {
						Conf.e("Geo suggestions failed: " + e);
					}
					if (list.isEmpty()) {
						list.add(new NoResultsSuggestion());
					}
					results.values = list;
					results.count = list.size();
					return results;
				}

				@Override
				@SuppressWarnings("unchecked")
				protected void publishResults(CharSequence constraint, FilterResults results) {
					setNotifyOnChange(false);
					clear();
					if (results != null && results.values != null) {
						addAll((List<Suggestion>) results.values);
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}
			};
		}
	}
}
