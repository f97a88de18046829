/*
 * Lets the user type a status and post it together with the users tagged in it. The text field has
 * a character counter tied to 140. On posting, the field clears at once and a loading popup shows;
 * success closes the screen, and failure puts the typed text back. The Twitter, Facebook and
 * geotag switches behave as on the photo screen: turning a share switch on starts its auth flow
 * and switches it back off on failure. The geo switch is enabled only when Conf.geoLocation was
 * known when the view was created.
 */
package com.on.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.on.android.App;
import com.on.android.Conf;
import com.on.android.R;
import com.on.api.API;
import com.on.api.result.APIResult;
import com.on.model.APIError;
import com.on.model.suggestion.UserSuggestion;
import com.on.utils.FacebookUtils;
import com.on.utils.ShareSettings;
import com.on.utils.TwitterUtils;
import com.on.view.SuggestionEditText;

import java.util.List;

public class PostStatusFragment extends BaseFragment {
    private WebView webView;
    private SuggestionEditText status;
    private TextView charCounter;
    private Switch twitterCheck, facebookCheck, geoCheck;
    private TextView geoCity;
    private double latitude = 0D;
    private double longitude = 0D;
    /**
     * Keeps the buffer in buf so that requestFailed can restore the text after the field has been
     * cleared.
     */
    private View.OnClickListener postUpdate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Editable buf = status.getText();
            status.setText("");

            // The field is cleared before this check. A null or empty buffer returns here with
            // nothing sent and the field left empty.
            if (buf == null || buf.length() == 0) {
                return;
            }

            final String statusText = buf.toString();

            // Same tag format as the photo caption: "userId:trimmedText," for each mention span.
            // For example, user 7 spanning "bob " gives "7:bob,". The string is empty when there
            // are no mentions.
            String userTags = "";
            final UserSuggestion.UserSuggestionSpan[] userSpans = buf.getSpans(0, buf.length(), UserSuggestion.UserSuggestionSpan.class);
            if (userSpans.length > 0) {
                for (UserSuggestion.UserSuggestionSpan span : userSpans) {
                    String text = buf.subSequence(buf.getSpanStart(span), buf.getSpanEnd(span)).toString();
                    userTags += span.user.id + ":" + text.trim() + ",";
                }
            }

            showPopupLoading();

            App.api.postStatusUpdate(statusText, userTags, new API.APICallback<APIResult>() {
                @Override
                public void gotAPI(APIResult result) {
                    hideLoading();
                    toast("Your status was posted successfully.");
                    // The screen closes only on success. On failure the user stays, with the
                    // status back in the field.
                    finish();
                }

                @Override
                public boolean apiError(List<APIError> apiErrors) {
                    // API errors take the same path as a failed request: the loading popup is
                    // hidden and the text is restored.
                    requestFailed();
                    return false;
                }

                @Override
                public void requestFailed() {
                    hideLoading();
                    status.setText(buf);
                }
            });

            // The keyboard is hidden as soon as the request is sent, without waiting for its
            // result.
            hideKeyboard(status);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowNavbar(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.post_status, container, false);

        webView = (WebView) findViewById(R.id.web_view);

        geoCheck = (Switch) findViewById(R.id.geotagged);
        twitterCheck = (Switch) findViewById(R.id.twitter);
        facebookCheck = (Switch) findViewById(R.id.facebook);
        geoCity = (TextView) findViewById(R.id.geotag_city);
        charCounter = (TextView) findViewById(R.id.char_counter);
        status = (SuggestionEditText) findViewById(R.id.status);
        status.searchAll = false;

        // Links the counter view to the field with a limit of 140.
        status.attachCharacterCountListener(charCounter, 140);

        findViewById(R.id.post).setOnClickListener(postUpdate);

        twitterCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Turning Twitter on runs its auth inside webView. A null token or verifier
                    // turns the switch back off on the UI thread.
                    TwitterUtils.getInstance().getAuth(webView, new TwitterUtils.TwitterAuthCB() {
                        @Override
                        public void gotAuth(String authToken, String authVerifier) {
                            if (authToken == null || authVerifier == null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        toast(getString(R.string.facebook_login_unsuccessful));
                                        twitterCheck.setChecked(false);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });

        facebookCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Facebook needs a login token and then publish permission. The switch is
                    // turned off if either is not obtained.
                    FacebookUtils.getAuth(activity, new FacebookUtils.FacebookAuthCB() {
                        @Override
                        public void gotAuth(String token) {
                            if (token == null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        toast(getString(R.string.facebook_auth_unsuccessful));
                                        facebookCheck.setChecked(false);
                                    }
                                });
                            } else {
                                FacebookUtils.requestWritePermissions(activity, new Session.StatusCallback() {
                                    @Override
                                    public void call(Session session, SessionState state, Exception exception) {
                                        if (!FacebookUtils.hasPublishPermissions()) {
                                            toast(getString(R.string.facebook_permissions_unsuccessful));
                                            facebookCheck.setChecked(false);
                                        }
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // Turning Facebook off is saved at once. This screen saves no other share
                    // setting.
                    ShareSettings.setFacebook(false);
                }
            }
        });

        // The saved states are restored after the listeners exist, so a saved true fires the
        // listener and starts that auth flow again when the view opens.
        facebookCheck.setChecked(ShareSettings.getFacebook());
        twitterCheck.setChecked(ShareSettings.getTwitter());

        geoCity.setText("");
        geoCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                geoCity.setText("");
                if (isChecked && Conf.geo != null) {
                    geoCity.setText(Conf.geo.display);
                }
            }
        });

        // The geo listener is attached first, so checking the switch here also fills the city
        // label.
        if (Conf.geoLocation != null) {
            latitude = Conf.geoLocation.getLatitude();
            longitude = Conf.geoLocation.getLongitude();
            geoCheck.setChecked(true);
        } else {
            geoCheck.setEnabled(false);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (webView.getVisibility() == View.VISIBLE) {
            webView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean handleBackButton() {
        // Back with the auth page showing hides it, turns Twitter off and consumes the press.
        if (webView.getVisibility() == View.VISIBLE) {
            twitterCheck.setChecked(false);
            webView.setVisibility(View.GONE);

            return true;
        }

        return false;
    }

    @Override
    public String getTitle() {
        return getString(R.string.post_status_update);
    }
}
