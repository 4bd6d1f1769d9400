package com.valdafen.autosms.autoreply;

import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.valdafen.autosms.MyDatabase;
import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;

/**
 * The auto-reply options (notification, sent box, reply once, silent mode, ignored numbers, ...),
 * opened from the profile list: on leaving, they apply to every profile.
 */
public class AutoreplyOptions extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.onActivityCreateSetTheme(this);
		Util.setLocale(getBaseContext());
		addPreferencesFromResource(R.xml.autoreply_options);
	}

	@Override
	protected void onPause() {
		// Every profile, on or off, gets the options again: SAVE_OPTION writes the shared options
		// into each one.
		super.onPause();
		MyDatabase db = new MyDatabase(this);
		Cursor c = db.queryProfile(null, null, null, null);
		while (c.moveToNext())
			Util.saveProfile(this, c.getLong(0), Util.SAVE_OPTION);
		c.close();
		db.close();
	}
}
