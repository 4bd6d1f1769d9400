package com.valdafen.autosms.scheduler;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;

/**
 * The scheduler's options: the sent notification and the number of tries of a failing SMS.
 */
public class ScheduleOptions extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Theme and locale are set before the preferences are inflated, so the screen is built
		// with both.
		Util.onActivityCreateSetTheme(this);
		Util.setLocale(getBaseContext());
		addPreferencesFromResource(R.xml.schedule_options);
	}
}
