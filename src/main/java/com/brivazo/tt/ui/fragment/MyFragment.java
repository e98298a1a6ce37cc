/*
 * "Me" tab with the same single-WebView setup as the fixed base fragment but written on its own.
 * It uses a settings button on the right, which opens SettingActivity, instead of a back button.
 * onCreateView inflates the view once and reuses it afterwards. initRes loads the fixed URL with
 * the user's login id, updates the title as pages load, and exposes clickOnAndroid on the
 * "handgem" JavaScript object to open URLs in WebViewFragmentActivity.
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
import com.brivazo.tt.imservice.service.IMService;
import com.brivazo.tt.ui.activity.SettingActivity;
import com.brivazo.tt.ui.activity.WebViewFragmentActivity;

public class MyFragment extends MainFragment {
	private final static String LOG_TAG = "MyFragment";

	private final static String url = "http://203.0.113.10:9090/m/my/";

	private IMService imService;
	protected View curView = null;
	protected WebView webView = null;

	protected String getUrl() {
		return url;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A reused view is detached from its previous parent before it is returned.
		if (this.curView != null) {
			((ViewGroup) this.curView.getParent()).removeView(this.curView);
		} else {
			// Buttons are configured before init and initRes, and the settings click listener is
			// attached in initRes.
			this.curView = inflater.inflate(R.layout.tt_fragment_webview, topContentView);
			this.setTopLeftButton(0);
			this.setTopRightButton(R.drawable.set);
			super.init(this.curView);
			showProgressBar();
			initRes();
		}
		return this.curView;
	}
	/**
	 * There is no back button on this tab, so only the title changes: bold tab name on the root
	 * page, otherwise the page title.
	 */
	protected void setTitle(WebView view) {
		if(!url.equals(view.getUrl().split("\\?")[0])) {
			this.setTopTitle(view.getTitle());
		} else {
			this.setTopTitleBold(getActivity().getString(R.string.main_me));
		}
	}
	protected void initRes() {
		this.setTopTitleBold(getActivity().getString(R.string.main_me));

		webView = (WebView) curView.findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		// The URL gets the user's login id appended as its only query parameter.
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

		// The right button opens the settings screen.
		topRightBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(MyFragment.this.getActivity(), SettingActivity.class));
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
			// The JavaScript call arrives off the main thread, so the activity start is posted to
			// the handler created with the fragment.
			mHandler.post(new Runnable() {
				public void run() {
					Log.d(LOG_TAG, "javascript............................");
					Intent intent = new Intent(MyFragment.this.getActivity(), WebViewFragmentActivity.class );
					intent.putExtra("WEBVIEW_URL", url);
					MyFragment.this.startActivity(intent);
				}
			});
		}
	}

	@Override
	protected void initHandler() {

	}
}
