/*
 * Tab for a fixed page that shows its bold tab title on the root page, and a back button with the
 * page's own title elsewhere.
 */
package com.brivazo.tt.ui.fragment;

import android.webkit.WebView;

import com.brivazo.tt.R;
import com.brivazo.tt.imservice.service.IMService;

public class MS121Fragment extends FixedWebViewFragment {
	private final static String url = "http://203.0.113.10:9090/m/ms121/";

	private IMService imService;

	@Override
	protected String getUrl() {
		return url;
	}

	@Override
	protected void setTitle(WebView view) {
		// The query part is split off, so the root URL with ?userid still matches.
		if(!url.equals(view.getUrl().split("\\?")[0])) {
			this.setTopLeftButton(R.drawable.tt_top_back);
			this.setTopTitle(view.getTitle());
		} else {
			this.hideTopLeftButton();
			this.setTopTitleBold(getActivity().getString(R.string.main_ms121));
		}
	}

	@Override
	protected void initRes() {
		this.setTopTitleBold(getActivity().getString(R.string.main_ms121));
		super.initRes();
	}
}
