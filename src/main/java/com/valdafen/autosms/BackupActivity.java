package com.valdafen.autosms;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Hosts the backup screen; the intent's extras ("action" "backup" or "restore") are its
 * arguments, and it returns the screen's result.
 */
public class BackupActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.onActivityCreateSetTheme(this);
		Util.setLocale(getBaseContext());
		// On a recreate the fragment manager brings back the fragment itself, so adding one here
		// would stack a second.
		if (savedInstanceState == null) {
			BackupFragment fragment = new BackupFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}
}
