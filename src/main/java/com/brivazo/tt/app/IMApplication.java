package com.brivazo.tt.app;

import android.app.Application;

public class IMApplication extends Application {
	public static IMApplication me;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set when the process starts, before any activity of it is created, so me is non-null
		// from then on.
		me = this;
	}

	/**
	 * The signed-in user's id, as a sign-in stores it (preferences "login", key "login_id"); 0 when
	 * nobody has signed in.
	 */
	public int getLoginId() {
		return getSharedPreferences("login", MODE_PRIVATE).getInt("login_id", 0);
	}
}
