/*
 * Robolectric tests that drive MainActivity with a stored login id of 42. They check which tab
 * fragment is visible and which page each tab's WebView loads with userid=42. They also check the
 * home tab's top bar while browsing away from its page, the progress bar on a load error, the Me
 * tab's settings button, the handgem page-link bridge, and that switching tabs keeps each
 * fragment's views.
 */
package com.brivazo.tt.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivazo.tt.R;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String HOME_URL = "http://203.0.113.10:9090/m/home/";

	private MainActivity activity;

	@Before
	public void setUp() {
		// what a sign-in stores
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE)
				.edit().putInt("login_id", 42).commit();
		// The preference is written before the activity is built, so the URLs asserted below can
		// carry userid=42; setup() drives the activity through create, start and resume.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Children of tab_content are the fragments' root views in the order MainActivity adds them,
	 * so 0 is Home, 1 is MS121 and 2 is Me.
	 */
	private View tab(int index) {
		return ((ViewGroup) activity.findViewById(R.id.tab_content)).getChildAt(index);
	}

	private WebView webView(int index) {
		return (WebView) tab(index).findViewById(R.id.webView1);
	}

	private TextView title(int index) {
		return (TextView) tab(index).findViewById(R.id.base_fragment_title);
	}

	private void press(int button) {
		activity.findViewById(button).performClick();
		// Fragment transactions commit asynchronously, so the main looper is idled before
		// showTab's show and hide take effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsHomeWithTheUsersPage() {
		assertEquals(View.VISIBLE, tab(0).getVisibility());
		assertEquals(View.GONE, tab(1).getVisibility());
		assertEquals(View.GONE, tab(2).getVisibility());
		assertEquals(HOME_URL + "?userid=42", shadowOf(webView(0)).getLastLoadedUrl());
		assertEquals(activity.getString(R.string.main_home), title(0).getText().toString());
	}

	@Test
	public void homeShowsBackArrowAndPageTitleAwayFromItsPage() {
		WebView web = webView(0);
		WebViewClient client = shadowOf(web).getWebViewClient();
		ImageView back = (ImageView) tab(0).findViewById(R.id.left_btn);

		// the user follows a link from the home page
		shadowOf(web).pushEntryToHistory(HOME_URL + "?userid=42");
		shadowOf(web).pushEntryToHistory("http://203.0.113.10:9090/m/home/news/");
		// The client is called by hand, as a WebView would call it after a load; the current URL
		// is now the pushed news page.
		client.onPageFinished(web, web.getUrl());
		assertEquals(View.VISIBLE, back.getVisibility());
		assertEquals(web.getTitle(), title(0).getText().toString());
		assertEquals(Typeface.NORMAL, title(0).getTypeface().getStyle());
		// The back arrow steps back in history to the home URL with the user's query.
		back.performClick();
		assertEquals(HOME_URL + "?userid=42", web.getUrl());
		// the home page itself, with the user's query
		client.onPageFinished(web, web.getUrl());
		assertEquals(View.GONE, back.getVisibility());
		assertEquals(activity.getString(R.string.main_home), title(0).getText().toString());

		// The bare home URL without the query also counts as home and gets a bold title, while the
		// page title shown away from home is normal weight.
		web.loadUrl(HOME_URL);
		client.onPageFinished(web, HOME_URL);
		assertEquals(View.GONE, back.getVisibility());
		assertEquals(activity.getString(R.string.main_home), title(0).getText().toString());
		assertEquals(Typeface.BOLD, title(0).getTypeface().getStyle());
	}

	@Test
	public void loadErrorHidesProgressBar() {
		View progress = tab(0).findViewById(R.id.progress_bar);
		assertEquals(View.VISIBLE, progress.getVisibility());
		// The progress bar starts visible while the page loads, and an error reported for the
		// page's URL hides it.
		shadowOf(webView(0)).getWebViewClient().onReceivedError(webView(0), -2, "host lookup", HOME_URL);
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void ms121TabShowsItsPage() {
		press(R.id.tab_ms121);
		assertEquals(View.VISIBLE, tab(1).getVisibility());
		assertEquals("http://203.0.113.10:9090/m/ms121/?userid=42", shadowOf(webView(1)).getLastLoadedUrl());
		assertEquals(activity.getString(R.string.main_ms121), title(1).getText().toString());
		shadowOf(webView(1)).getWebViewClient().onPageFinished(webView(1), webView(1).getUrl());
		assertEquals(View.GONE, tab(1).findViewById(R.id.left_btn).getVisibility());
		assertEquals(activity.getString(R.string.main_ms121), title(1).getText().toString());
	}

	@Test
	public void meTabSettingsButtonOpensSettings() {
		press(R.id.tab_me);
		assertEquals("http://203.0.113.10:9090/m/my/?userid=42", shadowOf(webView(2)).getLastLoadedUrl());
		tab(2).findViewById(R.id.right_btn).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void pageLinkOpensNewScreenWithItsUrl() throws Exception {
		// Only Home (0) and Me (2) are checked for the handgem bridge.
		for (int index : new int[] { 0, 2 }) {
			Object handgem = shadowOf(webView(index)).getJavascriptInterface("handgem");
			Method click = handgem.getClass().getMethod("clickOnAndroid", String.class);
			// a WebView exposes only the methods marked so
			assertTrue(click.isAnnotationPresent(JavascriptInterface.class));
			// Lets reflection call the method even when the bridge's class is not public.
			click.setAccessible(true);
			click.invoke(handgem, "http://127.0.0.1:9090/m/news/" + index);
			// Idles the main looper before the started intent is read.
			shadowOf(Looper.getMainLooper()).idle();

			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(WebViewFragmentActivity.class.getName(), started.getComponent().getClassName());
			// Builds the started screen from the captured intent, so the URL it loads comes from
			// that intent's WEBVIEW_URL extra.
			WebViewFragmentActivity page = Robolectric.buildActivity(WebViewFragmentActivity.class, started).setup().get();
			// WebViewFragmentActivity sets the WebView as its whole content view, so it is the
			// first child of android.R.id.content.
			WebView shown = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals("http://127.0.0.1:9090/m/news/" + index, shadowOf(shown).getLastLoadedUrl());
		}
	}

	@Test
	public void tabButtonsSwitchAndKeepEachTab() {
		WebView home = webView(0);
		press(R.id.tab_ms121);
		assertEquals(View.GONE, tab(0).getVisibility());
		press(R.id.tab_home);
		assertEquals(View.VISIBLE, tab(0).getVisibility());
		assertEquals(View.GONE, tab(1).getVisibility());
		// Same instance, not just same URL: showTab hides the Home fragment rather than removing
		// it, so its WebView survives the switch.
		assertSame(home, webView(0));
		assertEquals(HOME_URL + "?userid=42", shadowOf(home).getLastLoadedUrl());
	}
}
