package com.on.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.on.android.Conf;
import com.on.android.R;

/**
 * The help page, opened from Settings. Links open in the same view and Back goes back through
 * them before closing the screen.
 */
public class WebFragment extends BaseFragment {
	private static final String HELP_URL = Conf.WEB_HOST + "help";

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setShowNavbar(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.web_fragment, container, false);

		webView = (WebView) findViewById(R.id.web_view);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(HELP_URL);

		return view;
	}

	@Override
	public boolean handleBackButton() {
		if (webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}

	@Override
	public String getTitle() {
		return getString(R.string.help);
	}
}
