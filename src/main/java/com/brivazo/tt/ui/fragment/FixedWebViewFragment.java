/*
 * Base for tab fragments that each show one web page with the user's login id appended as a userid
 * query parameter. onCreateView inflates the view once and returns the same view on later calls.
 * The first time, it runs init and initRes, which configures the WebView, loads getUrl() and
 * routes title changes to the setTitle hook that subclasses override. Pages can call
 * clickOnAndroid on the "handgem" JavaScript object to open a URL in WebViewFragmentActivity, and
 * the top-left button steps back through the WebView history.
 */
package com.brivazo.tt.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivazo.tt.R;
import com.brivazo.tt.app.IMApplication;
import com.brivazo.tt.ui.activity.WebViewFragmentActivity;

abstract public class FixedWebViewFragment extends MainFragment {
	private final static String LOG_TAG = "FixedWebViewFragment";

	protected View curView = null;
	protected WebView webView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A reused view is detached from its old parent before it is returned, because a view can
		// have only one parent.
		if (this.curView != null) {
			((ViewGroup) this.curView.getParent()).removeView(this.curView);
		} else {
			// Inflated into the inherited topContentView; init, the progress bar and initRes run
			// only on this first creation.
			this.curView = inflater.inflate(R.layout.tt_fragment_webview, topContentView);
			super.init(this.curView);
			showProgressBar();
			initRes();
		}
		return this.curView;
	}

	abstract protected String getUrl();
	protected void setTitle(WebView view) {}

	protected void initRes() {
		webView = (WebView) curView.findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		// getUrl() must return a URL without a query, since "?userid=" is appended directly.
		webView.loadUrl(getUrl() + "?userid=" + IMApplication.me.getLoginId());
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebChromeClient(new MyWebChromeClient());

		webView.addJavascriptInterface(new MyJavaScriptInterface(), "handgem");
		// Both a finished page and a load error hide the progress bar.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				setTitle(view);
				hideProgressBar();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				hideProgressBar();
			}
		});
		topLeftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				webView.goBack();
			}
		});
	}

	final class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onReceivedTitle(WebView view, String title) {
			setTitle(view);
		}
	}

	private Handler mHandler = new Handler();

	final class MyJavaScriptInterface {
		@JavascriptInterface
		public void clickOnAndroid(final String url) {
			// JavascriptInterface methods run on a WebView background thread, so the activity
			// start is posted to this fragment's main-thread handler.
			mHandler.post(new Runnable() {
				public void run() {
					Log.d(LOG_TAG, "javascript............................");
					Intent intent = new Intent(FixedWebViewFragment.this.getActivity(), WebViewFragmentActivity.class );
					intent.putExtra("WEBVIEW_URL", url);
					FixedWebViewFragment.this.startActivity(intent);
				}
			});
		}
	}

	@Override
	protected void initHandler() {

	}
}
