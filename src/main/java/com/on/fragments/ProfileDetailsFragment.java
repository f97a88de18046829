/*
 * Shows one user's profile details and turns many of the fields into tappable links that open a
 * detail search in the same tab. newInstance puts the user into the arguments bundle, onCreate
 * reads it back, and onCreateView looks up the text views. onResume then fills those views, or
 * finishes the fragment when there is no user. Every field starts as a placeholder and is replaced
 * only when its value is present. Numeric fields such as age and height are matched to a
 * configured range key before a search link is built.
 */
package com.on.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.on.android.Configuration;
import com.on.android.R;
import com.on.model.Interest;
import com.on.model.User;
import com.on.model.suggestion.UserDetailSearch;
import com.on.utils.ONClickableSpan;
import com.on.utils.Util;

import java.util.List;

public class ProfileDetailsFragment extends BaseFragment {

	private User user;
	private TextView name, age, location, gender, orientation, bio, 
		relationship, bodyType, height, race, profession, religion, interests, zodiac, url, username;

	/**
	 * Stores the user under the "user" key, which onCreate reads back, so the two keys must match.
	 */
	public static ProfileDetailsFragment newInstance(User user){
		ProfileDetailsFragment f = new ProfileDetailsFragment();
		Bundle args = new Bundle();
		args.putSerializable("user", user);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		user = (User) getArguments().getSerializable("user");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.profile_details, container, false);
        
        name = (TextView) findViewById(R.id.name);
        username = (TextView) findViewById(R.id.username);
		age = (TextView) findViewById(R.id.age);
		location = (TextView) findViewById(R.id.location);
		orientation = (TextView) findViewById(R.id.orientation);
		gender = (TextView) findViewById(R.id.gender);
		bio = (TextView) findViewById(R.id.bio);
		relationship = (TextView) findViewById(R.id.relationship);
		bodyType = (TextView) findViewById(R.id.body_type);
		height = (TextView) findViewById(R.id.height);
		race = (TextView) findViewById(R.id.race);
		zodiac = (TextView) findViewById(R.id.zodiac);
		interests = (TextView) findViewById(R.id.interests);
		profession = (TextView) findViewById(R.id.profession);
		religion = (TextView) findViewById(R.id.religion);
		url = (TextView) findViewById(R.id.url);
		
        return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Population runs on every resume, not once, and populateProfileDetails resets every field
		// first, so each run gives the same result.
		if(user != null)
			populateProfileDetails();
		else
			finish();
	}

	@Override
	public String getTitle(){
		// The title is null when no user was passed.
		return user == null ? null : user.name;
	}
	
	/*
	 * Populate the TextViews in the layout with the
	 * users information, formatted properly.
	 */
	private void populateProfileDetails(){
		// Each view is reset first, and interests gets its own "none selected" text. The checks
		// below then only need to handle values that are present.
		name.setText(getString(R.string.na));
		username.setText(getString(R.string.na));
		age.setText(getString(R.string.na));
		location.setText(getString(R.string.na));
		orientation.setText(getString(R.string.na));
		gender.setText(getString(R.string.na));
		bio.setText(getString(R.string.na));
		relationship.setText(getString(R.string.na));
		bodyType.setText(getString(R.string.na));
		height.setText(getString(R.string.na));
		race.setText(getString(R.string.na));
		zodiac.setText(getString(R.string.na));
		profession.setText(getString(R.string.na));
		religion.setText(getString(R.string.na));
		url.setText(getString(R.string.na));
		interests.setText(getString(R.string.none_selected));
		
		if(user.name != null)
			name.setText(user.name);
		if(user.username != null)
			username.setText(user.username);
        if (user.zodiac != null)
            linkText(zodiac, user.zodiac, "zodiac", user.zodiac);
        // Ages under 18, including a default of 0, keep the placeholder. The link searches by the
        // range key that holds the age. For example, 25 with keys "18-24" and "25-34" searches
        // "25-34". If no key matches, the empty string makes linkText show plain text.
        if (user.age >= 18)
            linkText(age, ""  + user.age, "age_range", getSearchRangeBracket("age_range", user.age));
        if(user.geo != null)
            location.setText(user.getGeoText(User.LocationDisplay.CITY_AND_COUNTRY));
        if(user.interests != null && user.interests.size() > 0) {
            SpannableStringBuilder text = new SpannableStringBuilder();

            // Each interest becomes its own clickable span that searches by the interest's id.
            // Spans are separated by a comma and two spaces, so two interests read "a,  b".
            for(int i = 0; i < user.interests.size(); i++) {
                if(text.length() > 0) {
                    text.append(",  ");
                }

                final Interest interest = user.interests.get(i);
                text.append(ONClickableSpan.makeText(interest.interest, new Runnable() {
                    public void run() {
                        UserDetailSearch search = new UserDetailSearch("interest", interest.id + "");
                        activity.startActivitySameTab(search.getSearchIntent(getActivity()));
                    }
                }));
            }

            interests.setText(text);
            // Without this movement method the spans would not react to taps.
            interests.setMovementMethod(new LinkMovementMethod());
        }
		
		Context context = getActivity();
		
		if(user.info != null){
            if(user.info.orientation != null)
                orientation.setText(Configuration.getDisplay("orientation", user.info.orientation));
            if(user.info.bio != null)
                bio.setText(user.info.bio.replace("\n", " ") + "\n\n");
            if(user.info.marital_status != null)
                linkText(relationship, Configuration.getDisplay("marital_status", user.info.marital_status), "marital_status", user.info.marital_status);
            if(user.info.body_type != null)
                linkText(bodyType, Configuration.getDisplay("body_type", user.info.body_type), "body_type", user.info.body_type);
            if(user.info.height != null)
                linkText(height, Configuration.getDisplay("height", user.info.height), "height_range", getSearchRangeBracket("height_range", Integer.parseInt(user.info.height)));
            if(user.info.race != null)
                linkText(race, Configuration.getDisplay("race", user.info.race), "race", user.info.race);
            if(user.info.religion != null)
                linkText(religion, Configuration.getDisplay("religion", user.info.religion), "religion", user.info.religion);
            if(user.info.profession != null)
                linkText(profession, Configuration.getDisplay("profession", user.info.profession), "profession", user.info.profession);
            if(user.info.url != null){
                url.setTypeface(null, Typeface.BOLD);
                url.setTextColor(getResources().getColor(R.color.blue));
                // The displayed text drops the http or https scheme, but the click handler opens
                // the full stored url.
                url.setText(user.info.url.replace("http://", "").replace("https://", ""));
                url.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(user.info.url));
                    	startActivity(intent);
                    }
                });
            }
          }
		
		// The gender text is resolved through the activity context and its first letter is
		// capitalised.
		if(user.gender != null)
			gender.setText( Util.capFirst(user.gender.getString(context)) );
	}
	
    /**
     * An empty or null searchValue gives plain text with no link. Otherwise the whole text becomes
     * one span that logs the category and value and starts a UserDetailSearch in the same tab.
     */
    private void linkText(TextView textView, String text, String searchCategory, String searchValue){
        if(searchValue == null || searchValue.length() == 0) {
            textView.setText(text);
            return;
        }

        final String category = searchCategory;
        final String value = searchValue;
        textView.setText(ONClickableSpan.makeText(text, new Runnable() {
            public void run() {
                BaseFragment.l("link clicked, category: " + category + ", value: " + value);
                UserDetailSearch search = new UserDetailSearch(category, value);
                activity.startActivitySameTab(search.getSearchIntent(activity));
            }
        }));
        textView.setMovementMethod(new LinkMovementMethod());
    }

    /**
     * Finds the first configured key for the category whose range contains the value. Keys have
     * the form "lower-upper" or just "lower"; a single number is open-ended up to 9999. For
     * example, with keys "18-24" and "65", 70 returns "65" and 30 matches nothing. Any exception,
     * such as a key that is not a number, is printed and the method returns "".
     */
    private String getSearchRangeBracket(String category, int value) {
        try {
            List<Configuration.ConfigurationSetting> options = Configuration.getConfig(category);

            for(Configuration.ConfigurationSetting option: options) {
                String[] number = option.key.split("-");
                int lower = Integer.parseInt(number[0]);
                // 9999 is the upper bound for keys that give only a lower number.
                int upper = 9999;
                if(number.length > 1)
                    upper = Integer.parseInt(number[1]);

                if(value >= lower && value <= upper) {
                    return option.key;
                }
            }
        } catch(Exception e) { e.printStackTrace(); }

        return "";
    }


}
