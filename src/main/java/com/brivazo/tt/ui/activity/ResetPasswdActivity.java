/*
 * Shows the password-reset web flow in a WebView and swaps in a bundled error page when a load
 * fails, hits an SSL error or runs past a 60-second timer. onCreate builds the three flow URLs
 * from string resources and passes the launch intent to onNewIntent, which configures the WebView
 * and loads the start URL. From then on the inner WebViewClient drives everything: it restarts the
 * timer on each page start, shows a centred loading overlay, and watches finished URLs. Reaching
 * the OK URL starts a three-second countdown that finishes the activity, and reaching the exit URL
 * finishes it after one second. mTimer, mHandler and mBrowserView are shared between the activity
 * and the client.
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

public class ResetPasswdActivity extends Activity {
    private WebView mBrowserView;
    private static final String TAG = ResetPasswdActivity.class.getSimpleName();
    /**
     * The message code the timer task posts to mHandler when a page load runs out of time.
     */
    private static final int MSG_PAGE_TIMEOUT = 1;
    /**
     * These URLs are empty until onCreate fills them, and onPageFinished prefix-matches against
     * them, so they must be set before any page finishes.
     */
    private static String RESETPASSWD_URL = "";
    private static String RESETPASSWD_OK_URL = "";
    private static String RESETPASSWD_EXIT_URL = "";
    /**
     * Milliseconds each page may take, counted from its onPageStarted: 60000 ms is 60 seconds.
     */
    private static long TIME_OUT = 60000;
    /**
     * The timer for the page now loading; it is replaced on each page start and cancelled on
     * finish and in onDestroy.
     */
    private Timer mTimer;

    private Button mCloseBtn;

    /**
     * Created on the thread that builds the activity, so timeout messages sent from the Timer
     * thread are handled here, where the WebView can be touched.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PAGE_TIMEOUT:

                    // A page counts as stalled if progress is under 100 or nothing has been laid
                    // out. For example, progress 100 with content height 0 still shows the error
                    // page. Stopping first keeps a late response from replacing the error page.
                    if (mBrowserView != null && (mBrowserView.getProgress() < 100 || mBrowserView.getContentHeight() == 0)) {
                        mBrowserView.stopLoading();
                        load404Page();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each URL is the host resource followed by a path resource, and the static fields are
        // rewritten on every creation.
        RESETPASSWD_URL = getString(R.string.host_url) + getString(R.string.resetpasswd_url);
        RESETPASSWD_OK_URL = getString(R.string.host_url) + getString(R.string.resetpasswd_ok_url);
        RESETPASSWD_EXIT_URL = getString(R.string.host_url) + getString(R.string.resetpasswd_exit_url);
        setContentView(R.layout.tt_activity_register);
        mBrowserView = (WebView) findViewById(R.id.browserView);
        // setSavePassword is only called on API 18 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mBrowserView.getSettings().setSavePassword(false);
        }
        mBrowserView.getSettings().setSaveFormData(false);
        mCloseBtn = (Button) findViewById(R.id.closeBtn);
        // The first launch goes through the same load path as any later intent.
        onNewIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        setIntent(newIntent);
        Map<String, String> param = new HashMap<String, String>();
        initWebView(param);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending timeout task once the activity is destroyed.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    private void initWebView(Map<String, String> param) {
        // Passing true clears disk-cached files as well, so the start page is fetched fresh.
        mBrowserView.clearCache(true);
        mBrowserView.getSettings().setJavaScriptEnabled(true);
        mBrowserView.getSettings().setSupportZoom(true);
        mBrowserView.getSettings().setBuiltInZoomControls(true);

        // A new client on every call resets its isFirst and isClosed flags for each intent.
        mBrowserView.setWebViewClient(new WebViewC());

        try {
            // If mapToUrl throws, the exception is logged and the start URL is not loaded.
            mapToUrl(param);
            mBrowserView.loadUrl(RESETPASSWD_URL);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Reads the bundled error.html from the class loader line by line, joins the lines with no
     * separators and loads the result as HTML data into the browser.
     */
    private void load404Page() {
        InputStream in = ResetPasswdActivity.class.getResourceAsStream("/assets/error.html");
        InputStreamReader isr = new InputStreamReader(in);
        BufferedReader br = new BufferedReader(isr);
        String line = null;
        StringBuffer sb = new StringBuffer();
        // An IOException on one read is printed and the loop calls readLine again; only a null
        // line ends it.
        while (true) {
            try {
                line = br.readLine();

                if (line != null) {
                    sb.append(line);
                } else {
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mBrowserView.loadData(sb.toString(), "text/html", "UTF-8");
    }

    /**
     * Joins entries as key=value with & between them, in HashMap iteration order and without URL
     * encoding. {a=1, b=null} gives "a=1&b=" when a comes first. A null value on the first entry
     * is concatenated as the text "null".
     */
    public static String mapToUrl(Map<String, String> params) throws UnsupportedEncodingException {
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
     * Returns the text between the first "name=" and the next "&" or the end. For
     * ".../ok?result=success&x=1" and "result" it returns "success". The result is null for a null
     * or empty name, or when "name=" is absent. The search is a plain substring search.
     */
    public static String getParameter(String url, String name) {

        String value = null;
        if (name == null || name.equals("")) {
            return value;
        }
        String nameEq = name + "=";
        int index = url.indexOf(nameEq);
        if (index >= 0) {
            index += nameEq.length();
            int end = url.indexOf("&", index);
            if (end == -1) {
                end = url.length();
            }
            value = url.substring(index, end);
        }
        return value;
    }

    /**
     * Client that carries one load sequence; its flags live for as long as this instance stays set
     * on the WebView.
     */
    class WebViewC extends WebViewClient {
        /**
         * Set when the close button is tapped and read by the countdown thread to stop counting.
         */
        boolean isClosed = false;
        /**
         * Makes sure the loading overlay is created only on the first resource load.
         */
        boolean isFirst = true;
        ProgressDialog progressDialog = null;
        private View progressView;

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Negative codes are WebViewClient's ERROR_ constants and only they remove the
            // overlay. The error page is loaded for every code.
            if (errorCode < 0) {
                cancelProgress();
            }

            load404Page();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default implementation cancels the request, after which the overlay is removed
            // and the error page shown.
            super.onReceivedSslError(view, handler, error);
            cancelProgress();
            load404Page();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // This callback fires for every resource, so the flag limits overlay creation to one
            // time.
            if(isFirst) {
                progressView = getProgressView(ResetPasswdActivity.this, getString(R.string.loading_wap));
                final AbsoluteLayout.LayoutParams layParam = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, 0);
                // The overlay is added invisible so it gets measured. The posted runnable runs
                // after layout, then re-adds it centred. For example, a browser width of 1080 and
                // an overlay width of 300 give x = 390.
                progressView.setVisibility(View.INVISIBLE);
                mBrowserView.addView(progressView);
                isFirst = false;

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        layParam.x = (mBrowserView.getWidth() - progressView.getWidth()) / 2;
                        layParam.y = (mBrowserView.getHeight() - progressView.getHeight()) / 2;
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
            Log.d(TAG, "onPageStarted url = " + url);
            // Cancels the previous page's timer so each page gets its own 60-second window.
            if (mTimer != null) {
                mTimer.cancel();
            }
            // The local final copy lets the task cancel its own timer even after mTimer has been
            // replaced by a later page.
            final Timer timer = mTimer = new Timer();
            TimerTask tt = new TimerTask() {
                public void run() {
                    Message m = new Message();
                    m.what = MSG_PAGE_TIMEOUT;
                    mHandler.sendMessage(m);
                    // Cancelling after posting ends this one-shot timer's thread.
                    timer.cancel();
                    timer.purge();
                }
            };
            mTimer.schedule(tt, TIME_OUT);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            // The page finished, so its pending timeout is dropped; mTimer was set by
            // onPageStarted.
            mTimer.cancel();
            mTimer.purge();
            cancelProgress();
            // Prefix matching lets a query string after the OK URL still match.
            if (url.startsWith(RESETPASSWD_OK_URL))
            {
                // Success means the URL's result parameter equals "success" in any letter case.
                // Otherwise RESULT_CANCELED is set, and the countdown and finish below run in both
                // cases.
                boolean success = StringUtil.equalsIgnoreCase("success", getParameter(url, "result"));

                if (success) {
                    mCloseBtn.setVisibility(View.VISIBLE);
                } else {
                    ResetPasswdActivity.this.setResult(RESULT_CANCELED);
                }

                mCloseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ResetPasswdActivity.this.finish();
                        // Tells the countdown loop to stop early.
                        isClosed = true;
                    }
                });

                // Counts 3, 2, 1, posting each label update to the main thread and sleeping one
                // second between them. It then finishes the activity about three seconds later,
                // even if the button already closed it.
                new Thread() {
                    @Override
                    public void run() {
                        for (int i = 3; i > 0 && !isClosed; i--) {
                            final int k = i;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The label shows the remaining seconds k.
                                    mCloseBtn.setText("(" + k + ")秒后自动关闭");
                                }
                            });

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {

                            }
                        }

                        ResetPasswdActivity.this.finish();
                    }
                }.start();
            } else if (url.startsWith(RESETPASSWD_EXIT_URL)) {
                // Finishes the activity about one second after the exit page has loaded.
                mCloseBtn.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ResetPasswdActivity.this.finish();
                    }
                }, 1000);
            }
        }

        private void cancelProgress() {
            // Removes the overlay only if it exists and is still a child, so repeated calls and
            // calls made before the overlay exists do nothing.
            if(progressView != null && mBrowserView.indexOfChild(progressView) != -1) {
                mBrowserView.removeView(progressView);
            }
        }
    }

    /**
     * Inflates the centred progress layout without a parent and sets its tip text. The loading
     * animation is started from a runnable posted 50 ms later.
     */
    private View getProgressView(Activity activity, String tips) {
        final View progressView = activity.getLayoutInflater().inflate(R.layout.progressbar_content_center, null);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ImageView progressImageView = (ImageView) progressView.findViewById(R.id.progressbar_center_loading);
                final AnimationDrawable animationDrawable = (AnimationDrawable) progressImageView.getDrawable();
                animationDrawable.start();
            }
        }, 50);
        TextView tipsView = (TextView) progressView.findViewById(R.id.progressbar_textview);
        tipsView.setText(tips);
        return progressView;
    }

    /**
     * Shows a non-cancelable indeterminate dialog whose content is replaced by the centred
     * progress layout, with msg as its tip. The animation starts 50 ms later.
     */
    public static ProgressDialog showProgressDialog(Context context, String msg) {
        final ProgressDialog progressDialog = ProgressDialog.show(context, "", "", true);
        progressDialog.setContentView(R.layout.progressbar_content_center);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ImageView progressImageView = (ImageView) progressDialog.findViewById(R.id.progressbar_center_loading);
                final AnimationDrawable animationDrawable = (AnimationDrawable) progressImageView.getDrawable();
                animationDrawable.start();
            }
        }, 50);
        TextView tipsView = (TextView) progressDialog.findViewById(R.id.progressbar_textview);
        tipsView.setText(msg);
        progressDialog.setCancelable(false);
        return progressDialog;
    }
}
