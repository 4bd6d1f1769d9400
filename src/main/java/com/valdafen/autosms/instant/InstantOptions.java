package com.valdafen.autosms.instant;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;

/**
 * The instant messages' options: whether a tap asks before sending.
 */
public class InstantOptions extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.onActivityCreateSetTheme(this);
		Util.setLocale(getBaseContext());
		// The preferences are read from R.xml.instant_options and saved in the default shared
		// preferences.
		addPreferencesFromResource(R.xml.instant_options);
	}
}
