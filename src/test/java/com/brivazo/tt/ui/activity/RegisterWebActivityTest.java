/*
 * Robolectric tests for three web-page activities: register, try-register and password reset. Each
 * loads a page on a fixed local host into browserView and reacts to the pages its WebViewClient
 * reports. The tests cover the close button appearing on an ok page with result=success,
 * cancelling on other results, closing itself after an exit page, the centred loading view, the
 * inline error page, the non-cancelable progress dialog, and two URL helpers.
 */
package com.brivazo.tt.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivazo.tt.R;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterWebActivityTest {
	private static final String HOST = "http://127.0.0.1:9090";

	private Activity activity;
	private WebView web;

	private void start(Class<? extends Activity> type) {
		activity = Robolectric.buildActivity(type).setup().get();
		web = (WebView) activity.findViewById(R.id.browserView);
	}

	/** As a WebView calls its client for a page. */
	private void finishPage(String url) {
		// Started then finished, in the order a WebView reports a page, so a handler on either
		// callback sees the URL.
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, url, null);
		client.onPageFinished(web, url);
	}

	/**
	 * Shared check: the first load is HOST plus page, close starts hidden, finishing okPage with
	 * result=success shows it, and clicking it finishes the activity.
	 */
	private void assertLoadsPageAndSuccessShowsClose(Class<? extends Activity> type, String page, String okPage) {
		start(type);
		assertEquals(HOST + page, shadowOf(web).getLastLoadedUrl());
		View close = activity.findViewById(R.id.closeBtn);
		assertEquals(View.GONE, close.getVisibility());
		finishPage(HOST + okPage + "?result=success");
		assertEquals(View.VISIBLE, close.getVisibility());
		close.performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void register() {
		assertLoadsPageAndSuccessShowsClose(RegisterWebActivity.class, "/m/register/", "/m/register/ok/");
	}

	@Test
	public void tryRegister() {
		assertLoadsPageAndSuccessShowsClose(RegisterWebActivity2.class, "/m/register/try/", "/m/register/ok/");
	}

	@Test
	public void resetPassword() {
		assertLoadsPageAndSuccessShowsClose(ResetPasswdActivity.class, "/m/resetpasswd/", "/m/resetpasswd/ok/");
	}

	@Test
	public void okPageWithOtherResultCancels() {
		start(RegisterWebActivity.class);
		// RESULT_OK is set first, so the assertion proves the fail result replaced it with
		// RESULT_CANCELED.
		activity.setResult(Activity.RESULT_OK);
		finishPage(HOST + "/m/register/ok/?result=fail");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		View close = activity.findViewById(R.id.closeBtn);
		// Close stays hidden on a non-success result, yet clicking it still finishes the activity.
		assertEquals(View.GONE, close.getVisibility());
		close.performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitPageClosesAfterOneSecond() {
		start(RegisterWebActivity.class);
		finishPage(HOST + "/m/register/exit/");
		// Finishing is delayed after the exit page and happens only once the main looper advances
		// by one second.
		assertFalse(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loadingViewShowsCentredWithItsText() {
		start(RegisterWebActivity.class);
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onLoadResource(web, HOST + "/m/register/a.js");
		client.onLoadResource(web, HOST + "/m/register/b.js");
		// Two resource loads still add only one loading view to the WebView.
		assertEquals(1, web.getChildCount());
		View progress = web.getChildAt(0);
		assertEquals(activity.getString(R.string.loading_wap),
				((TextView) progress.findViewById(R.id.progressbar_textview)).getText().toString());

		// After 50 ms the loading view is placed in the centre: its AbsoluteLayout x and y are
		// half the spare width and height. For example, a 480-wide WebView and a 100-wide view
		// give x = (480 - 100) / 2 = 190.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		progress = web.getChildAt(0);
		assertEquals(View.VISIBLE, progress.getVisibility());
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) progress.getLayoutParams();
		assertEquals((web.getWidth() - progress.getWidth()) / 2, params.x);
		assertEquals((web.getHeight() - progress.getHeight()) / 2, params.y);
		ImageView image = (ImageView) progress.findViewById(R.id.progressbar_center_loading);
		assertTrue(((AnimationDrawable) image.getDrawable()).isRunning());
	}

	@Test
	public void loadErrorShowsErrorPage() {
		start(RegisterWebActivity.class);
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onLoadResource(web, HOST + "/m/register/");
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", HOST + "/m/register/");
		// The error removes the loading view and replaces the page with inline HTML that contains
		// the expected error text.
		assertEquals(0, web.getChildCount());
		String data = shadowOf(web).getLastLoadData().data;
		assertTrue(data.startsWith("<html>") && data.contains("页面无法加载") && data.endsWith("</html>"));
		assertEquals("text/html", shadowOf(web).getLastLoadData().mimeType);
	}

	@Test
	public void progressDialogCannotBeCancelled() {
		start(RegisterWebActivity.class);
		// Static helper that shows the given message in the same progress layout, with its spinner
		// animation running and no way to cancel.
		ProgressDialog dialog = RegisterWebActivity.showProgressDialog(activity, "登录中");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertTrue(dialog.isShowing());
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals("登录中", ((TextView) dialog.findViewById(R.id.progressbar_textview)).getText().toString());
		ImageView image = (ImageView) dialog.findViewById(R.id.progressbar_center_loading);
		assertTrue(((AnimationDrawable) image.getDrawable()).isRunning());
	}

	@Test
	public void urlHelpers() throws Exception {
		// LinkedHashMap keeps insertion order, so the order a, b, c in the expected string is
		// fixed.
		Map<String, String> params = new LinkedHashMap<String, String>();
		// An empty map gives an empty string.
		assertEquals("", RegisterWebActivity.mapToUrl(params));
		params.put("a", null);
		params.put("b", null);
		params.put("c", "3");
		assertEquals("a=null&b=&c=3", RegisterWebActivity.mapToUrl(params));

		String url = HOST + "/m/register/ok/?result=success&x=1";
		// getParameter returns the value after name= in the query, and null for an absent, null or
		// empty name.
		assertEquals("success", RegisterWebActivity.getParameter(url, "result"));
		assertEquals("1", RegisterWebActivity.getParameter(url, "x"));
		assertNull(RegisterWebActivity.getParameter(url, "y"));
		assertNull(RegisterWebActivity.getParameter(url, null));
		assertNull(RegisterWebActivity.getParameter(url, ""));
	}
}
