package com.on.utils;

import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.on.android.App;
import com.on.model.InviteProvider;

import java.util.Collections;

/**
 * Connects an invite provider to the account in a WebView. The backend's /oauth/<key> page sends
 * the user through the provider's authorisation and keeps the provider's token with the account;
 * it ends by redirecting to OAUTH_CALLBACK_SCHEME://<key>, with status=ok on success. After that
 * the provider's contacts can be fetched from the backend.
 */
public class OauthHelper {

	public static final String OAUTH_CALLBACK_SCHEME = "on-com-android-oauth";

	/**
	 * Exactly one of the two is called, on the UI thread.
	 */
	public static abstract class OAuthCB {
		public abstract void onSuccess();
		public abstract void onError();
	}

	private boolean answered = false;

	public void getAuth(final InviteProvider provider, final WebView webView, final OAuthCB cb) {
		if (webView == null || App.getAuth() == null) {
			cb.onError();
			return;
		}

		String url = Uri.parse(System.getProperty("on.api.endpoint", "https://api.backend.example/v1") + "/oauth/" + provider.key).buildUpon()
				.appendQueryParameter("redirect_uri", OAUTH_CALLBACK_SCHEME + "://" + provider.key)
				.build().toString();

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("On", "oauth loading: " + url);
				if (!url.startsWith(OAUTH_CALLBACK_SCHEME + ":"))
					return false;

				Uri uri = Uri.parse(url);
				finished(webView, cb, "ok".equals(uri.getQueryParameter("status")));
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.i("On", "oauth page failed: " + description + " " + failingUrl);
				finished(webView, cb, false);
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
				if (request.isForMainFrame()) {
					Log.i("On", "oauth page answered " + response.getStatusCode() + ": " + request.getUrl());
					finished(webView, cb, false);
				}
			}
		});

		webView.setVisibility(View.VISIBLE);
		// The session goes in a header, as the API's does, so that the page's URL does not carry it.
		webView.loadUrl(url, Collections.singletonMap("Authorization", "Bearer " + App.getAuth()));
	}

	private void finished(WebView webView, OAuthCB cb, boolean success) {
		if (answered)
			return;
		answered = true;

		webView.stopLoading();
		webView.setVisibility(View.GONE);
		if (success)
			cb.onSuccess();
		else
			cb.onError();
	}
}
