package com.brivazo.tt.ui.activity;

import android.app.Activity;

/**
 * The settings screen that the Me tab opens; it has no content yet.
 */
public class SettingActivity extends Activity {
}
