/*
 * Lets the user turn sharing to Twitter and Facebook on or off, running each service's sign-in
 * when its switch is turned on. A failed sign-in, or missing Facebook publish permission, turns
 * the switch back off with a toast. Both switch states are written to ShareSettings when the
 * fragment is destroyed. The switches start from the stored values after the listeners are
 * attached, so a stored true fires its listener and starts sign-in again. Twitter sign-in uses the
 * embedded WebView, which a back press or resume hides.
 */
package com.on.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.facebook.Session;
import com.facebook.SessionState;
import com.on.android.R;
import com.on.utils.FacebookUtils;
import com.on.utils.ShareSettings;
import com.on.utils.TwitterUtils;

public class SharingSettingsFragment extends BaseFragment {

	private Switch twitterCheck;
	private Switch facebookCheck;
	private WebView webView;
	
	private TwitterUtils twitter;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setShowNavbar(false);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.sharing_settings, container, false);

		// Shared instance whose sign-in flow is drawn into webView.
		twitter = TwitterUtils.getInstance();
		
		twitterCheck = (Switch) findViewById(R.id.twitter);
		facebookCheck = (Switch) findViewById(R.id.facebook);
		webView = (WebView) findViewById(R.id.web_view);

		twitterCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		            @Override
		            public void onCheckedChanged(CompoundButton buttonView,
		                    boolean isChecked) {
		                if (isChecked) {
		                    twitter.getAuth(webView, new TwitterUtils.TwitterAuthCB() {

		                        @Override
		                        public void gotAuth(String token, String secret) {
		                            // A null token or secret means sign-in failed, and the switch
		                            // is reset on the UI thread. Success leaves it checked, and
		                            // that state is saved in onDestroy.
		                            if (token == null || secret == null) {
		                                runOnUiThread(new Runnable() {

		                                    @Override
		                                    public void run() {
		                                        toast(getString(R.string.twitter_auth_unsuccessful));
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
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (isChecked) {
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
                            }
                            else {
                                // After a token is obtained, write permission is requested, and
                                // the switch is reset if publish permission is still missing
                                // afterwards.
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
                }
                else {
                    // Turning Facebook off is stored right away; every other change is stored only
                    // in onDestroy.
                    ShareSettings.setFacebook(false);
                }
            }
        });

		facebookCheck.setChecked(ShareSettings.getFacebook());
		twitterCheck.setChecked(ShareSettings.getTwitter());

		return view;
	}

	@Override
	public void onResume() {
	    super.onResume();
	    // A sign-in web view left showing is hidden when the fragment resumes.
	    if (webView.getVisibility() == View.VISIBLE) {
            webView.setVisibility(View.GONE);
        }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Saved from the switch states, so a switch reset after a failed sign-in stores false.
		ShareSettings.setFacebook(facebookCheck.isChecked());
		ShareSettings.setTwitter(twitterCheck.isChecked());
	}

	@Override
	public String getTitle() {
		return getString(R.string.sharing_settings);
	}

	@Override
	public boolean handleBackButton() {
	    // Back while the web view shows unchecks Twitter, hides the view and returns true, so the
	    // back press goes no further.
	    if (webView.getVisibility() == View.VISIBLE) {
            twitterCheck.setChecked(false);
            webView.setVisibility(View.GONE);
            return true;
        }
	    return false;
	}
}
