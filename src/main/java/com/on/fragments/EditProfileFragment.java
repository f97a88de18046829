/*
 * Lets the user edit their profile and account settings, then sends the changes back to the API.
 * On creation it fills each spinner from a Configuration list and calls refresh. refresh loads
 * account info (attributes, bio, url, birthday, interests) and account settings (name, username,
 * location) in two parallel requests. The loaded account info is kept in originalValues.
 * didAnythingChange compares it with the form, read through getApiToSubmit, to decide whether back
 * asks to save. Saving sends the account info and the settings as two separate requests. The
 * birthday and interests dialogs write into fields that getApiToSubmit reads later.
 */
package com.on.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.on.android.App;
import com.on.android.Configuration;
import com.on.android.R;
import com.on.api.API;
import com.on.api.request.AccountInfoRequest;
import com.on.api.result.AccountInfoResult;
import com.on.api.result.AccountSettingsResult;
import com.on.model.APIError;
import com.on.model.Geo;
import com.on.model.Interest;
import com.on.model.Tag;
import com.on.model.UserInfo;
import com.on.model.suggestion.GeoSuggestion;
import com.on.model.suggestion.UserSuggestion;
import com.on.utils.CommonPopups;
import com.on.utils.Event;
import com.on.utils.UserPrefs;
import com.on.utils.Util;
import com.on.view.GeoSuggestionEditText;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EditProfileFragment extends BaseFragment {
    private TextView birthdayText;
    private EditText bioEditText;
    private EditText nameEditText;
    private EditText urlEditText;
    private GeoSuggestionEditText locationEditText;
    private EditText usernameEditText;
    private Spinner orientationSpinner;
    private Spinner maritalSpinner;
    private Spinner bodyTypeSpinner;
    private Spinner heightSpinner;
    private Spinner raceSpinner;
    private Spinner professionSpinner;
    private Spinner religionSpinner;
    private View editInterests;
    private TextView interestsText;
    /**
     * The last account info from the server, null until refresh succeeds. save does nothing while
     * it is null, and didAnythingChange treats null as changed. It is replaced with the server's
     * reply after a successful save.
     */
    private AccountInfoResult originalValues;
    /**
     * Set once the account settings (name, username, location) have loaded; until then the name
     * and username fields hold nothing of the user's and are not sent.
     */
    private boolean settingsLoaded = false;
    /**
     * Set only when a location suggestion is clicked. Typing free text in the location field
     * leaves it null, and then geo_id is not sent.
     */
    private Geo newGeo = null;

    // birthday
    private int mMonth = 0;
    private int mDay = 0;
    private int mYear = 0;

    /**
     * Interest keys as strings, in the order they were loaded or checked. The Done button of the
     * interests dialog rebuilds this list from scratch.
     */
    private ArrayList<String> selectedInterests = new ArrayList<String>();
    // the loaded interest ids, joined as getApiToSubmit joins them, for didAnythingChange
    private String originalInterestIds = "";

    // the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        // monthOfYear comes straight from the picker and is zero based, matching how mMonth is
        // kept. Nothing is sent until save.
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            updateBirthdayDisplay();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setShowNavbar(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.edit_profile, container, false);

        nameEditText = (EditText) findViewById(R.id.name);
        usernameEditText = (EditText) findViewById(R.id.username);
        birthdayText = (TextView) findViewById(R.id.birthday);
        locationEditText = (GeoSuggestionEditText) findViewById(R.id.location);
        orientationSpinner = (Spinner) findViewById(R.id.orientation);
        bioEditText = (EditText) findViewById(R.id.bio);
        urlEditText = (EditText) findViewById(R.id.url);
        maritalSpinner = (Spinner) findViewById(R.id.relationship);
        bodyTypeSpinner = (Spinner) findViewById(R.id.bodytype);
        heightSpinner = (Spinner) findViewById(R.id.height);
        raceSpinner = (Spinner) findViewById(R.id.race);
        professionSpinner = (Spinner) findViewById(R.id.profession);
        religionSpinner = (Spinner) findViewById(R.id.religion);

        // The position chosen in each spinner is turned back into a key by keyForPosition in
        // getApiToSubmit. refresh does the reverse with positionOfKey.
        orientationSpinner.setAdapter(Configuration.getConfigAdapter(activity, "orientation"));
        maritalSpinner.setAdapter(Configuration.getConfigAdapter(activity, "marital_status"));
        bodyTypeSpinner.setAdapter(Configuration.getConfigAdapter(activity, "body_type"));
        raceSpinner.setAdapter(Configuration.getConfigAdapter(activity, "race"));
        heightSpinner.setAdapter(Configuration.getConfigAdapter(activity, "height"));
        professionSpinner.setAdapter(Configuration.getConfigAdapter(activity, "profession"));
        religionSpinner.setAdapter(Configuration.getConfigAdapter(activity, "religion"));

        editInterests = findViewById(R.id.edit_interests);
        interestsText = (TextView) findViewById(R.id.interests_text);

        View.OnClickListener interestsOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterestsPopup();
            }
        };
        editInterests.setOnClickListener(interestsOnClickListener);
        interestsText.setOnClickListener(interestsOnClickListener);

        // Only geo suggestions matter here; user and tag clicks are ignored.
        locationEditText.setSuggestionClickListener(new GeoSuggestionEditText.SuggestionClickListener() {
            @Override
            public void userClicked(UserSuggestion user) {

            }

            @Override
            public void tagClicked(Tag tag) {

            }

            @Override
            public void geoClicked(GeoSuggestion geo) {
                newGeo = geo;
            }
        });

        birthdayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set after a save that changed the birthday. Once it is set, tapping
                // the birthday only shows a toast and the picker is never offered again.
                if (UserPrefs.getBool("edited_birthday", false) == false) {
                    CommonPopups.showConfirm(activity, getString(R.string.edit_birthday), getString(R.string.edit_birthday_description), new Runnable() {
                        public void run() {
                            // The picker opens on the current mYear/mMonth/mDay, which stay 0
                            // until account info has loaded.
                            DatePickerDialog dialog = new DatePickerDialog(activity, mDateSetListener, mYear, mMonth, mDay);
                            // getDatePicker and setMaxDate exist only from API 11 (Honeycomb). On
                            // older versions the picker has no upper limit.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                Date date = new Date();
                                // Caps the pickable date at today minus 18 years, so on any day in
                                // 2024 the latest allowed birthday is that same day in 2006.
                                date.setYear(date.getYear() - 18);
                                dialog.getDatePicker().setMaxDate(date.getTime());
                            }
                            dialog.show();
                        }
                    });
                } else {
                    toast("You have already edited your birthday.  Please contact support to have it changed.");
                }
            }
        });

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // Runs after every view is bound, because both API callbacks write straight into these
        // views.
        refresh();

        return view;
    }

    @Override
    public String getTitle() {
        return "Edit Profile";
    }

    private void refresh() {
        // Only the account info callbacks hide this popup; the settings request runs alongside
        // without touching it.
        showPopupLoading();

        App.api.getAccountInfo(new API.APICallback<AccountInfoResult>() {
            @Override
            public void gotAPI(AccountInfoResult apiResult) {
                hideLoading();

                // Nulls become "" so positionOfKey gets a string, and the equalsIgnoreCase calls
                // in didAnythingChange have a receiver. originalValues keeps these "" values.
                if (apiResult.orientation == null)
                    apiResult.orientation = "";
                if (apiResult.marital_status == null)
                    apiResult.marital_status = "";

                if (apiResult.body_type == null)
                    apiResult.body_type = "";

                if (apiResult.race == null)
                    apiResult.race = "";

                if (apiResult.height == null)
                    apiResult.height = "";

                if (apiResult.religion == null)
                    apiResult.religion = "";

                if (apiResult.profession == null)
                    apiResult.profession = "";

                orientationSpinner.setSelection(Configuration.positionOfKey("orientation", apiResult.orientation));
                maritalSpinner.setSelection(Configuration.positionOfKey("marital_status", apiResult.marital_status));
                bodyTypeSpinner.setSelection(Configuration.positionOfKey("body_type", apiResult.body_type));
                raceSpinner.setSelection(Configuration.positionOfKey("race", apiResult.race));
                religionSpinner.setSelection(Configuration.positionOfKey("religion", apiResult.religion));
                professionSpinner.setSelection(Configuration.positionOfKey("profession", apiResult.profession));

                if (apiResult.bio != null)
                    bioEditText.setText(apiResult.bio);
                if (apiResult.url != null)
                    urlEditText.setText(apiResult.url);

                // the server's month is one indexed, the date picker's is zero indexed
                mYear = apiResult.birthYear;
                mMonth = apiResult.birthMonth - 1;
                mDay = apiResult.birthDay;

                // Built in the same unpadded year-month-day form as getApiToSubmit, e.g. 1990, 3,
                // 7 gives "1990-3-7". The comparisons in save and didAnythingChange then match
                // unless the date was changed.
                apiResult.birthday = apiResult.birthYear + "-" + apiResult.birthMonth + "-" + apiResult.birthDay;

                if (apiResult.interests != null) {
                    for (Interest interest : apiResult.interests) {
                        // Ids are stored as strings so they can match the Configuration keys used
                        // by the interests dialog.
                        selectedInterests.add("" + interest.id);
                    }
                }
                originalInterestIds = Util.join(selectedInterests, ",");
                setInterestText();

                // Assigned only after the form is filled, so save and didAnythingChange never run
                // against a half-filled form.
                originalValues = apiResult;

                updateBirthdayDisplay();

                heightSpinner.setSelection(Configuration.positionOfKey("height", apiResult.height));
            }

            @Override
            public void requestFailed() {
                hideLoading();
                // Without profile data there is nothing to edit, so OK closes the screen.
                new AlertDialog.Builder(activity)
                        .setTitle("Error")
                        .setMessage("We were unable to fetch your profile data, check your internet connection and try again.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .create().show();
            }
        });

        App.api.getAccountSettings(new API.APICallback<AccountSettingsResult>() {
            @Override
            public void gotAPI(AccountSettingsResult apiResult) {
                // Set as soon as any reply arrives; from then on save sends whatever the name and
                // username fields hold.
                settingsLoaded = true;
                if (apiResult.name != null) {
                    nameEditText.setText(apiResult.name);
                }
                if (apiResult.username != null) {
                    usernameEditText.setText(apiResult.username);
                }
                if (apiResult.geo != null) {
                    // Only the display text is shown; newGeo stays null until a suggestion is
                    // picked.
                    locationEditText.setText(apiResult.geo.display);
                }
            }

            @Override
            public void requestFailed() {

            }
        });
    }

    /**
     * Reads the current form into a request, used both to send and to compare with originalValues.
     * The month goes back to one based, and interests are joined with commas, e.g. ["3","8"] gives
     * "3,8".
     */
    protected AccountInfoRequest getApiToSubmit() {
        AccountInfoRequest req = new AccountInfoRequest();

        req.put("marital_status", Configuration.keyForPosition("marital_status", maritalSpinner.getSelectedItemPosition()));
        req.put("orientation", Configuration.keyForPosition("orientation", orientationSpinner.getSelectedItemPosition()));
        req.put("body_type", Configuration.keyForPosition("body_type", bodyTypeSpinner.getSelectedItemPosition()));
        req.put("height", Configuration.keyForPosition("height", heightSpinner.getSelectedItemPosition()));
        req.put("race", Configuration.keyForPosition("race", raceSpinner.getSelectedItemPosition()));
        req.put("religion", Configuration.keyForPosition("religion", religionSpinner.getSelectedItemPosition()));
        req.put("profession", Configuration.keyForPosition("profession", professionSpinner.getSelectedItemPosition()));
        req.put("bio", bioEditText.getText().toString());
        req.put("url", urlEditText.getText().toString());
        req.put("birthday", mYear + "-" + (mMonth + 1) + "-" + mDay);
        req.put("interest_ids", Util.join(selectedInterests, ","));

        return req;
    }

    protected void save() {
        // Until the account info has loaded, the screen holds nothing of the user's to save.
        if (originalValues == null) {
            return;
        }
        showPopupLoading();

        final AccountInfoRequest req = getApiToSubmit();

        // Taken before the request because a successful reply replaces originalValues, and the
        // loaded birthday would then be lost.
        final boolean changedBirthday = !originalValues.birthday.equalsIgnoreCase(req.get("birthday"));

        App.api.setAccountInfo(req, new API.APICallback<AccountInfoResult>() {
            @Override
            public void gotAPI(AccountInfoResult apiResult) {
                hideLoading();

                // The server's reply becomes the new baseline and is also the source of the
                // UserInfo below, not the form fields.
                originalValues = apiResult;

                if (changedBirthday) {
                    // Once stored, this flag makes the birthday click handler refuse any further
                    // edit.
                    UserPrefs.putBool("edited_birthday", true);
                }

                UserInfo info = new UserInfo();
                info.bio = originalValues.bio;
                info.url = originalValues.url;
                info.marital_status = originalValues.marital_status;
                info.body_type = originalValues.body_type;
                info.height = originalValues.height;
                info.race = originalValues.race;
                info.religion = originalValues.religion;
                info.profession = originalValues.profession;
                info.orientation = originalValues.orientation;

                App.bus.post(new Event.RefreshUserDetails(info));

                // The screen closes when the account info request succeeds, without waiting for
                // the settings request started below.
                finish();
            }

            @Override
            public boolean apiError(List<APIError> errors) {
                hideLoading();

                // Each error with a message gets its own toast; a null list gets one generic toast
                // instead.
                if (errors != null) {
                    for (int i = 0; i < errors.size(); i++) {
                        APIError error = errors.get(i);
                        if (error.message != null) {
                            toast(error.message);
                        }
                    }
                } else {
                    toast("Updating profile failed");
                }

                return true;
            }

            @Override
            public void requestFailed() {
                hideLoading();
                toast("Updating profile failed");
            }
        });

        // Name and username are included only once they have loaded, and geo_id only when a
        // suggestion was picked, so each is otherwise left unchanged.
        Map<String, String> params = new HashMap<String, String>();

        if (settingsLoaded) {
            params.put("name", nameEditText.getText().toString());
            params.put("username", usernameEditText.getText().toString());
        }
        if (newGeo != null) {
            params.put("geo_id", "" + newGeo.id);
        }

        // Sent right after the account info request, not after it finishes. params is empty when
        // settings never loaded and no suggestion was picked.
        App.api.setAccountSettings(params, new API.APICallback<AccountSettingsResult>() {
            @Override
            public void gotAPI(AccountSettingsResult apiResult) {
                hideLoading();
            }

            @Override
            public void requestFailed() {
                toast("Updating profile failed");
            }
        });
    }

    /**
     * Compares each field of getApiToSubmit with originalValues, ignoring case, so an edit that
     * only changes letter case counts as no change. Bio and url nulls are turned into "" here
     * because refresh does not normalize them.
     */
    private boolean didAnythingChange() {
        if (originalValues == null)
            return true;

        if (originalValues.bio == null)
            originalValues.bio = "";
        if (originalValues.url == null)
            originalValues.url = "";

        AccountInfoRequest req = getApiToSubmit();

        return (
                !originalValues.marital_status.equalsIgnoreCase(req.get("marital_status"))
                        || !originalValues.orientation.equalsIgnoreCase(req.get("orientation"))
                        || !originalValues.body_type.equalsIgnoreCase(req.get("body_type"))
                        || !originalValues.height.equalsIgnoreCase(req.get("height"))
                        || !originalValues.race.equalsIgnoreCase(req.get("race"))
                        || !originalValues.religion.equalsIgnoreCase(req.get("religion"))
                        || !originalValues.profession.equalsIgnoreCase(req.get("profession"))
                        || !originalValues.bio.equalsIgnoreCase(req.get("bio"))
                        || !originalValues.url.equalsIgnoreCase(req.get("url"))
                        || !originalValues.birthday.equalsIgnoreCase(req.get("birthday"))
                        || !originalInterestIds.equalsIgnoreCase(req.get("interest_ids"))
        );
    }

    private void showInterestsPopup() {
        // With no interest options configured, no dialog is shown.
        final List<Configuration.ConfigurationSetting> options = Configuration.getConfig("interest");

        if (options == null || options.size() == 0)
            return;

        final String[] titles = new String[options.size()];
        final String[] codes = new String[options.size()];
        final boolean[] interestsChecked = new boolean[options.size()];

        for (int i = 0; i < options.size(); i++) {
            Configuration.ConfigurationSetting option = options.get(i);
            titles[i] = option.display;
            codes[i] = option.key;
        }

        // Checks are seeded from selectedInterests each time the dialog opens. A selected id not
        // among the options is dropped when Done rebuilds the list.
        for (int i = 0; i < codes.length; i++) {
            if (selectedInterests.contains(codes[i])) {
                interestsChecked[i] = true;
            } else {
                interestsChecked[i] = false;
            }
        }

        new AlertDialog.Builder(activity)
                .setTitle(getString(R.string.choose_interests))
                .setMultiChoiceItems(titles, interestsChecked, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
                        final AlertDialog alertDialog = (AlertDialog) dialog;
                        final ListView list = alertDialog.getListView();

                        // The count includes the tap just made, so checking a sixth item gives 6,
                        // which is undone at once; unchecking is never blocked.
                        int total = 0;
                        for (int i = 0; i < interestsChecked.length; i++) {
                            if (interestsChecked[i]) {
                                total++;
                            }
                        }

                        if (total > 5) {
                            interestsChecked[whichButton] = false;
                            list.setItemChecked(whichButton, false);

                            toast("You can only select 5 interests");
                        }
                    }
                })
                .setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only Done copies the checks back. Dismissing the dialog leaves
                        // selectedInterests as it was, since interestsChecked is local to this
                        // call.
                        selectedInterests.clear();

                        for (int i = 0; i < interestsChecked.length; i++) {
                            if (interestsChecked[i]) {
                                selectedInterests.add(codes[i]);
                            }
                        }

                        setInterestText();
                    }
                }).create().show();
    }

    /**
     * Joins display names with ", " and trims the last separator. For example, Art and Music
     * become "Art, Music, " and then "Art, Music".
     */
    private void setInterestText() {
        String text = "";

        for (String code : selectedInterests) {
            String display = Configuration.getDisplay("interest", code);
            text += (display + ", ");
        }
        if (text.length() > 0)
            text = text.substring(0, text.length() - 2);

        interestsText.setText(selectedInterests.size() > 0 ? text : getString(R.string.none_selected));
    }

    // updates the date we display to the user
    private void updateBirthdayDisplay() {
        DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());

        // mMonth is zero based, so it indexes the month names directly; for example, 2 gives the
        // third month's name in the default locale.
        birthdayText.setText(symbols.getMonths()[mMonth] + " " + mDay + ", " + mYear);
    }

    /**
     * With no change, the screen closes at once. Otherwise the dialog either closes it or runs
     * save, which closes it once the account info request succeeds.
     */
    private void promptForSave() {
        if (didAnythingChange()) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.save_changes)
                    .setMessage(R.string.unsaved_changed_will_be_lost)
                    .setNegativeButton(R.string.dont_save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EditProfileFragment.this.save();
                        }
                    })
                    .create().show();
        } else {
            finish();
        }
    }

    @Override
    public boolean handleBackButton() {
        // Back never leaves directly; promptForSave decides when finish is called.
        promptForSave();
        return true;
    }
}
