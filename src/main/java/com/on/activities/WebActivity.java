package com.on.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.on.android.R;

/**
 * Shows the page of the "url" extra, titled with the "title" extra.
 */
public class WebActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);

		String title = getIntent().getStringExtra("title");
		if (title != null) {
			setTitle(title);
		}

		WebView webView = (WebView) findViewById(R.id.web_view);
		// Links inside the page stay in this view instead of opening a browser.
		webView.setWebViewClient(new WebViewClient());
		String url = getIntent().getStringExtra("url");
		if (url != null) {
			webView.loadUrl(url);
		}
	}
}
