/*
 * Lazily created singleton around a twitter4j client that runs the OAuth sign-in and keeps the
 * access token. getAuth queues a callback and answers at once if a token is already set. Otherwise
 * a background thread gets a request token, then on the WebView's thread shows the Twitter page
 * and watches for the redirect to the callback scheme. The verifier from that redirect, or from an
 * Intent passed to handleResponse, is exchanged for an access token on another thread. The token
 * is saved, and every queued callback is told the token and secret, or nulls on failure.
 */
package com.on.utils;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.on.android.App;
import com.on.android.Conf;
import com.on.api.API;

import java.util.ArrayList;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterUtils {

	private static final String TWITTER_PREFS_ACCESS_TOKEN = "twitterAccessToken";
	private static final String TWITTER_PREFS_ACCESS_TOKEN_SECRET = "twitterAccessTokenSecret";

	public static final String TWITTER_CALLBACK_SCHEME = "on-com-android-twitter";
	public static final String TWITTER_CALLBACK_ENDPOINT = "on_callback_endpoint";
	public static final String TWITTER_OAUTH_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String TWITTER_OAUTH_SEC = "YOUR_TWITTER_CONSUMER_SECRET";

	public static abstract class TwitterAuthCB {
		public abstract void gotAuth(String token, String secret);
		
	}

	private static TwitterUtils instance = null;

	private Twitter twitter;
	private RequestToken reqToken = null;
	private ArrayList<TwitterAuthCB> callbacks = new ArrayList<TwitterUtils.TwitterAuthCB>();

	public static TwitterUtils getInstance() {
		if (instance == null) {
			instance = new TwitterUtils();
		}
		return instance;
	}

	private TwitterUtils() {
		this.twitter = new TwitterFactory().getInstance();
		this.twitter.setOAuthConsumer(TWITTER_OAUTH_KEY, TWITTER_OAUTH_SEC);

		// A saved token is restored only if an activity is current when the singleton is first
		// built; otherwise the client starts with no access token.
		if (Conf.currentActivity != null) {
			SharedPreferences prefs = Conf.getUserPrefs();
			String accessTokenString = prefs.getString(TWITTER_PREFS_ACCESS_TOKEN, null);
			String accessTokenSecretString = prefs.getString(TWITTER_PREFS_ACCESS_TOKEN_SECRET, null);
			if (accessTokenString != null && accessTokenSecretString != null) {
				AccessToken accessToken = new AccessToken(accessTokenString, accessTokenSecretString);
				this.twitter.setOAuthAccessToken(accessToken);
			}
		}
	}

	public boolean isSessionValid() {
		boolean valid = false;
		
		// Any exception from the token lookup counts as no session.
		try {
			if (twitter.getOAuthAccessToken() != null)
				valid = true;
		} catch (Exception e) {
		}
		
		return valid;
	}

	public void getAuth(final WebView wv, TwitterAuthCB cb) {
		if (wv == null)
			return;
		
		// The callback is queued before the token check, so gotAuth delivers to it along with any
		// callbacks still pending.
		synchronized (callbacks) {
			callbacks.add(cb);
		}

		try {
			AccessToken token = twitter.getOAuthAccessToken();
			if (token != null) {
				gotAuth(token);
				return;
			}
		} catch (Exception e) {
		}
		
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					Log.i("On", "requesting auth token, going to post visibility for: " + String.valueOf(wv));
					// Once obtained, the request token is kept and reused by later calls.
					if (reqToken == null)
						reqToken = twitter.getOAuthRequestToken(TWITTER_CALLBACK_SCHEME + "://" + TWITTER_CALLBACK_ENDPOINT);

					// The WebView is touched only in a posted Runnable, so those calls run on the
					// thread it belongs to.
					wv.post(new Runnable() {
						@Override
						public void run() {
							wv.setWebViewClient(new WebViewClient() {
								public boolean shouldOverrideUrlLoading(WebView view, String url) {
									Log.i("On", "override loading: " + url);
									Uri uri = Uri.parse(url);
									if (url.contains(TWITTER_CALLBACK_SCHEME)) {
										String oauthVerifier = uri.getQueryParameter("oauth_verifier");

										// A verifier that is absent or the literal text "null"
										// starts no exchange, and the queued callbacks then stay
										// pending.
										if (oauthVerifier != null && !oauthVerifier.equalsIgnoreCase("null")) {
											authorizeNewUser(oauthVerifier);
										}

										wv.setVisibility(View.GONE);

										// Returning true stops the WebView from loading the
										// callback URL itself.
										return true;
									}
									return false;
								}
							});

							wv.setVisibility(View.VISIBLE);
							wv.loadUrl(reqToken.getAuthenticationURL());

						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure while getting the request token reports nulls to every waiting
					// callback.
					gotAuth(null);
				}
			}
		});

		t.start();
	}

	private void gotAuth(AccessToken token) {
		// The same lock guards adding and notifying, so each callback is called once and the list
		// is cleared afterwards.
		synchronized (callbacks) {
			String auth = token == null ? null : token.getToken();
			String secret = token == null ? null : token.getTokenSecret();
			
			for (TwitterAuthCB cb : callbacks) {
				cb.gotAuth(auth, secret);
			}
			
			callbacks.clear();
		}
	}

	private void authorizeNewUser(final String oauth) {

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The exchange needs the request token stored by getAuth together with the
					// verifier.
					AccessToken at = twitter.getOAuthAccessToken(reqToken, oauth);
					
					twitter.setOAuthAccessToken(at);

					// The token is set on the client before it is saved and reported, so
					// isSessionValid is true by the time callbacks run.
					saveAccessToken(at);
					gotAuth(at);
				} catch (TwitterException te) {
					gotAuth(null);
				}
			}
		});

		t.start();
	}

	private void saveAccessToken(AccessToken at) {
		String token = at.getToken();
		String secret = at.getTokenSecret();

		// The token and secret go both to the server and to user prefs, where the constructor
		// reads them back.
		App.api.setAccountProviderToken("twitter", token, secret, new API.DummyCallback<>());
		UserPrefs.putString(TWITTER_PREFS_ACCESS_TOKEN, token);
		UserPrefs.putString(TWITTER_PREFS_ACCESS_TOKEN_SECRET, secret);
	}

	public void handleResponse(Intent intent) {
		Uri uri = intent.getData();
		if (uri != null && uri.toString().contains(TWITTER_CALLBACK_SCHEME)) {

			String oauthVerifier = uri.getQueryParameter("oauth_verifier");

			if (oauthVerifier != null && !oauthVerifier.equalsIgnoreCase("null")) {
				authorizeNewUser(oauthVerifier);
			} else {
				gotAuth(null);
			}
		}
	}
}
