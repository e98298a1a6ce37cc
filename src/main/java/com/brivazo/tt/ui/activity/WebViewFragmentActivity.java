package com.brivazo.tt.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page named by the extra "WEBVIEW_URL", opened from a tab's page link.
 */
public class WebViewFragmentActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);
		// The opener must set the extra; the URL is loaded as given.
		webView.loadUrl(getIntent().getStringExtra("WEBVIEW_URL"));
	}
}
