/*
 * Hosts a registration page in a WebView, loading the address from the register_try_url resource,
 * and closes itself when navigation reaches a result or exit address. onCreate sets three static
 * addresses from string resources and calls onNewIntent, which hands an empty map to initWebView
 * to set up the view, attach a new WebViewC and load the page. WebViewC places a centered loading
 * overlay on the first resource, starts a one-minute timeout Timer per page start, and on page
 * finish cancels the Timer and reacts to the address. Timeouts, load errors and SSL errors all
 * lead to the bundled error page.
 */
package com.brivazo.tt.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivazo.tt.R;
import com.brivazo.tt.utils.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class RegisterWebActivity2 extends Activity {
	private static final String TAG = RegisterWebActivity2.class.getSimpleName();

	/**
	 * Set by onCreate to host_url plus register_try_url; static, so the latest onCreate wins for
	 * all instances.
	 */
	private static String REGISTER_URL = "";

	/**
	 * The prefix onPageFinished uses to recognize the result page.
	 */
	private static String REGISTER_OK_URL = "";

	/**
	 * The prefix onPageFinished uses to close the activity one second after that page loads.
	 */
	private static String REGISTER_EXIT_URL = "";

	private WebView mBrowserView;
	private Button mCloseBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each address joins two resources, e.g. host "H/" and path "t" make "H/t".
		REGISTER_URL = getString(R.string.host_url)
				+ getString(R.string.register_try_url);
		REGISTER_OK_URL = getString(R.string.host_url)
				+ getString(R.string.register_ok_url);
		REGISTER_EXIT_URL = getString(R.string.host_url)
				+ getString(R.string.register_exit_url);

		setContentView(R.layout.tt_activity_register);
		mBrowserView = (WebView) findViewById(R.id.browserView);
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// don't save passwords
			mBrowserView.getSettings().setSavePassword(false);
		}
		// don't save form data
		mBrowserView.getSettings().setSaveFormData(false);
		mCloseBtn = (Button) findViewById(R.id.closeBtn);
		// Sends the first intent down the same path as later ones, so every intent rebuilds the
		// view setup.
		onNewIntent(getIntent());
	}
	
	@Override
	public void onNewIntent(Intent newIntent) {
		this.setIntent(newIntent);
		// Always empty here, so mapToUrl produces "".
		Map<String, String> params = new HashMap<String, String>();
		initWebView(params);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a pending timeout so its task does not run after destroy.
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	/**
	 * Clears the cache with disk files, enables JavaScript and zoom, and installs a new client
	 * whose isFirst is reset. A mapToUrl exception is logged and skips loadUrl.
	 */
	private void initWebView(Map<String, String> param) {
		mBrowserView.clearCache(true);
		mBrowserView.getSettings().setJavaScriptEnabled(true);
		mBrowserView.getSettings().setSupportZoom(true);
		mBrowserView.getSettings().setBuiltInZoomControls(true);
		mBrowserView.setWebViewClient(new WebViewC());

		try {
			mapToUrl(param);
			mBrowserView.loadUrl(REGISTER_URL);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Loads error.html from the class path into the WebView as UTF-8 HTML; lines are appended
	 * without line breaks.
	 */
	private void load404Page() {
		InputStream in = RegisterWebActivity2.class
				.getResourceAsStream("/assets/error.html");
		InputStreamReader isr = new InputStreamReader(in);
		BufferedReader br = new BufferedReader(isr);
		StringBuffer sb = new StringBuffer();
		
		// keep reading after a read error
		while (true) {
			try {
				String line;
				// Reading stops at end of stream.
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				continue;
			}
			break;
		}
		try {
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		mBrowserView.loadData(sb.toString(), "text/html", "UTF-8");
	}

	public static String mapToUrl(Map<String, String> params)
			throws UnsupportedEncodingException {
		// Writes key=value pairs joined by '&' in HashMap iteration order, values as they are; ""
		// for an empty map. A null first value becomes "null", a later one empty: {a:null, b:null}
		// gives "a=null&b=".
		StringBuilder sb = new StringBuilder();
		boolean isFirst = true;
		for (String key : params.keySet()) {
			String value = params.get(key);
			if (isFirst) {
				sb.append(key + "=" + value);
				isFirst = false;
			} else {
				if (value != null) {
					sb.append("&" + key + "=" + value);
				} else {
					sb.append("&" + key + "=");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Plain substring lookup of "name=": returns what follows up to the next '&' or the end, else
	 * null; null or empty name also gives null. E.g. "p?result=fail" and "result" give "fail".
	 */
	public static String getParameter(String url, String name) {
		String ret = null;
		if (name == null || name.equals("")) {
			return null;
		}
		String newName = name + "=";
		int startIndex = url.indexOf(newName);
		if (startIndex >= 0) {
			startIndex += newName.length();
			int endIndex = url.indexOf("&", startIndex);
			if (endIndex == -1) {
				endIndex = url.length();
			}
			ret = url.substring(startIndex, endIndex);
		}
		return ret;
	}

	/**
	 * Builds the overlay from the centered loading layout with the given message; its animation
	 * starts in a task posted 50 ms later.
	 */
	private View getProgressView(Activity activity, String message) {
		final View progressView= activity.getLayoutInflater().inflate(
				R.layout.progressbar_content_center, null);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// 开始动画
				AnimationDrawable animationDrawable = (AnimationDrawable) ((ImageView) progressView
						.findViewById(R.id.progressbar_center_loading))
						.getDrawable();
				animationDrawable.start();
			}
		}, 50);
		TextView pbText = (TextView) progressView
				.findViewById(R.id.progressbar_textview);
		pbText.setText(message);
		return progressView;
	}

	/**
	 * Displays a non-cancelable dialog using the loading layout and message; the animation starts
	 * 50 ms later and the caller must dismiss the returned dialog.
	 */
	public static ProgressDialog showProgressDialog(Context context,
			String message) {
		final ProgressDialog progressDialog = ProgressDialog.show(
				context, "", "", true);
		progressDialog
				.setContentView(R.layout.progressbar_content_center);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// 开始动画
				AnimationDrawable animationDrawable = (AnimationDrawable) ((ImageView) progressDialog
						.findViewById(R.id.progressbar_center_loading))
						.getDrawable();
				animationDrawable.start();
			}
		}, 50);

		TextView pbText = (TextView) progressDialog
				.findViewById(R.id.progressbar_textview);
		pbText.setText(message);

		progressDialog.setCancelable(false);
		return progressDialog;
	}

	/**
	 * Message code the timeout task sends and mHandler handles.
	 */
	private static final int MSG_PAGE_TIMEOUT = 1;

	private Timer mTimer;

	/**
	 * Bound to the thread that created the activity, so timer timeouts reach the WebView here. It
	 * stops loading and shows the error page when progress is under 100 or content height is 0.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PAGE_TIMEOUT:
			    if( ( mBrowserView != null ) && 
			            ( (mBrowserView.getProgress() < 100 || mBrowserView.getContentHeight()==0) ) ){
			        mBrowserView.stopLoading();
			        load404Page();
			    }
				break;
			}
		}
	};

	/**
	 * 60 * 1000 ms = 60000 ms, one minute per page.
	 */
	private static long TIME_OUT = 60 * 1000;

	/**
	 * One client per setup; isFirst gates the overlay and isClosed ends the close countdown early.
	 */
	class WebViewC extends WebViewClient {
		boolean isClosed = false;
		boolean isFirst = true;
		ProgressDialog progressDialog = null;
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Negative values are WebViewClient ERROR_* codes; only they remove the overlay, but
			// every error loads the error page.
			if (errorCode < 0) {
				cancelProgress();
			}
			load404Page();
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// The base call cancels the request before the overlay is removed and the error page
			// shown.
			super.onReceivedSslError(view, handler, error);
			cancelProgress();
			load404Page();
			
		}

		private View progressView;
		
		@Override
		public void onLoadResource(WebView view, String url) {
			// isFirst is cleared at once, so only the first resource creates the overlay.
			if( isFirst ){
				progressView = getProgressView(RegisterWebActivity2.this, getString(R.string.loading_wap));
				
				// Added invisible at 0,0 first; the posted task reads the measured sizes and
				// re-adds the overlay centered.
				final AbsoluteLayout.LayoutParams layParam = new AbsoluteLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						0,0);
				progressView.setVisibility(View.INVISIBLE);
				mBrowserView.addView(progressView);
				isFirst = false;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// E.g. width 720 and overlay width 120 give x = (720-120)/2 = 300.
						layParam.x = ( mBrowserView.getWidth() - progressView.getWidth() ) / 2 ;
						layParam.y = ( mBrowserView.getHeight()- progressView.getHeight() ) / 2 ;
						// Re-adding with new params is what moves the overlay.
						mBrowserView.removeView(progressView);
						mBrowserView.addView(progressView, layParam);
						progressView.setVisibility(View.VISIBLE);
					}
				});
				
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    super.onPageStarted(view, url, favicon);
			Log.d(TAG, "onPageStarted url = "+url);
			
			// Each page start cancels the earlier page's Timer and makes a new one, kept in mTimer.
			// onPageFinished cancels it.
			if (mTimer != null) {
				mTimer.cancel();
			}
			// The task keeps its own Timer in a local copy, so it cancels that one even if mTimer
			// was replaced.
			final Timer timer = mTimer = new Timer();
			TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    Message m = new Message();
                    m.what = MSG_PAGE_TIMEOUT;
                    // Posting to mHandler moves the timeout work off the timer thread.
                    mHandler.sendMessage(m);
                    timer.cancel();
                    timer.purge();
                }
            };
            // One-shot run after TIME_OUT ms.
            mTimer.schedule(tt, TIME_OUT);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		    super.onPageFinished(view, url);
		    // Ends this page's timeout; purge clears the cancelled task.
		    mTimer.cancel();
            mTimer.purge();
            
			cancelProgress();
			// The result page reads "result" and compares it with "success" through StringUtil: a
			// match shows the close button, otherwise RESULT_CANCELED is set.
			if (url.startsWith(REGISTER_OK_URL)) {
				String result = getParameter(url, "result");
				boolean success = StringUtil
						.equalsIgnoreCase("success", result);
				if (success) {
					mCloseBtn.setVisibility(View.VISIBLE);
				} else {
					RegisterWebActivity2.this.setResult(RESULT_CANCELED);
				}
				// Finishes immediately and sets isClosed so the countdown thread stops looping.
				mCloseBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						RegisterWebActivity2.this.finish();
						isClosed = true;
					}
				});
				// Counts 3, 2, 1 with one-second sleeps unless isClosed is set, posting label
				// updates to mHandler, then finishes the activity.
				new Thread() {
					public void run() {
						for (int i = 3; i > 0 && !isClosed; i--) {
							final int k = i;
							mHandler.post(new Runnable() {
								public void run() {
									// Label shows k seconds left before the automatic close.
									mCloseBtn.setText("(" + k + ")秒后自动关闭");
								}
							});
							try {
								Thread.sleep(1 * 1000);
							} catch (InterruptedException e) {
							}
						}
						RegisterWebActivity2.this.finish();
					}
				}.start();
				return;
			} else if (url.startsWith(REGISTER_EXIT_URL)) {
				// Exit page: finish after one second, posted on the button's queue.
				mCloseBtn.postDelayed(new Runnable() {
					public void run() {
						RegisterWebActivity2.this.finish();
					}
				}, 1 * 1000);
			}
		}
		
		/**
		 * Only removes an overlay that exists and is still attached, so repeat calls do nothing
		 * extra.
		 */
		private void cancelProgress() {
			if( progressView != null && mBrowserView.indexOfChild(progressView) != -1)
				mBrowserView.removeView(progressView);
		}

	}
}
