/*
 * Hosts three tab fragments in one container and switches between them by showing one and hiding
 * the rest, so each fragment keeps its view and state across switches. onCreate adds all fragments
 * in a single transaction, wires each tab button to its index, then calls showTab(0) so the first
 * tab starts visible.
 */
package com.brivazo.tt.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.brivazo.tt.R;
import com.brivazo.tt.ui.fragment.HomeFragment;
import com.brivazo.tt.ui.fragment.MS121Fragment;
import com.brivazo.tt.ui.fragment.MyFragment;

/**
 * The launcher: the tabs Home, MS121 and Me. A tab's button shows its fragment and hides the
 * others, so each keeps its view.
 */
public class MainActivity extends Activity {
	/**
	 * Tab order is fixed: index 0, 1, 2 matches the buttons array in onCreate and the index passed
	 * to showTab.
	 */
	private Fragment[] fragments;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tt_activity_main);
		fragments = new Fragment[] { new HomeFragment(), new MS121Fragment(), new MyFragment() };
		int[] buttons = { R.id.tab_home, R.id.tab_ms121, R.id.tab_me };
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			transaction.add(R.id.tab_content, fragments[i]);
			// A per-button copy of the loop index, since the anonymous listener can only capture
			// an effectively final value.
			final int tab = i;
			findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTab(tab);
				}
			});
		}
		transaction.commit();
		// Runs after the add transaction is committed; newly added fragments are shown, so without
		// this all three would start visible.
		showTab(0);
	}

	/**
	 * Commits one transaction that shows the fragment at tab and hides every other one; an index
	 * outside 0 to 2 hides them all.
	 */
	private void showTab(int tab) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			if (i == tab) {
				transaction.show(fragments[i]);
			} else {
				transaction.hide(fragments[i]);
			}
		}
		transaction.commit();
	}
}
