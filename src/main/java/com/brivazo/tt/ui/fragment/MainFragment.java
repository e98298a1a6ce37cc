/*
 * Gives each tab fragment a shared top bar. onCreate inflates the base layout into topContentView,
 * looks up its left button, right button and title, then calls the subclass's initHandler.
 * Subclasses must call init with their content view before calling showProgressBar or
 * hideProgressBar, because progressBar stays null until then.
 */
package com.brivazo.tt.ui.fragment;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivazo.tt.R;

/**
 * A tab's fragment: a top bar (left image, title, right image) above the fragment's own content,
 * which the subclass inflates into topContentView.
 */
public abstract class MainFragment extends Fragment {
	protected ViewGroup topContentView;
	protected ImageView topLeftBtn;
	protected ImageView topRightBtn;
	private TextView topTitleTxt;
	private View progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated with a null root, so the view carries no layout params until whatever adds it
		// supplies them.
		topContentView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.tt_fragment_base, null);
		topLeftBtn = (ImageView) topContentView.findViewById(R.id.left_btn);
		topRightBtn = (ImageView) topContentView.findViewById(R.id.right_btn);
		topTitleTxt = (TextView) topContentView.findViewById(R.id.base_fragment_title);
		// Called last, so the subclass's handler setup can already use the top bar fields.
		initHandler();
	}

	protected void init(View curView) {
		progressBar = curView.findViewById(R.id.progress_bar);
	}

	protected abstract void initHandler();

	protected void setTopLeftButton(int resID) {
		setTopButton(topLeftBtn, resID);
	}

	protected void setTopRightButton(int resID) {
		setTopButton(topRightBtn, resID);
	}

	private void setTopButton(ImageView button, int resID) {
		// A resource id of 0 means no image: the button is removed from layout rather than shown
		// empty.
		if (resID == 0) {
			button.setVisibility(View.GONE);
			return;
		}
		button.setImageResource(resID);
		button.setVisibility(View.VISIBLE);
	}

	protected void hideTopLeftButton() {
		topLeftBtn.setVisibility(View.GONE);
	}

	protected void setTopTitle(String title) {
		topTitleTxt.setText(title);
		topTitleTxt.setTypeface(Typeface.DEFAULT);
	}

	protected void setTopTitleBold(String title) {
		topTitleTxt.setText(title);
		topTitleTxt.setTypeface(Typeface.DEFAULT_BOLD);
	}

	protected void showProgressBar() {
		progressBar.setVisibility(View.VISIBLE);
	}

	protected void hideProgressBar() {
		progressBar.setVisibility(View.GONE);
	}
}
