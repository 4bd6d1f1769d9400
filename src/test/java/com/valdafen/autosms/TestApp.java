package com.valdafen.autosms;

import android.app.Application;
import android.provider.Settings;

/**
 * The app as the tests and the start command run it: on a phone, which always has a device id
 * (Robolectric leaves it unset), so that the licence check runs.
 */
public class TestApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// Any fixed non-empty id serves; it only needs to be set, and to be the same in every run.
		Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5a3c9e1f20b4d7e8");
		// each test is a new start of the app, whose statics a test before it may have changed
		MyDatabase.HISTORY_TABLE_NAME = "history";
	}
}
