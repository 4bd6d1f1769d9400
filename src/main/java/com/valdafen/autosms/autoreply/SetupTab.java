package com.valdafen.autosms.autoreply;

import android.database.Cursor;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.valdafen.autosms.Consts;
import com.valdafen.autosms.MyDatabase;
import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;

/**
 * The profile editor: the profile ("profile_id") is in the preferences (Util.restoreProfile);
 * on leaving, they are saved back to it.
 */
public class SetupTab extends PreferenceActivity {

	private long profileId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.onActivityCreateSetTheme(this);
		Util.setLocale(getBaseContext());
		profileId = getIntent().getLongExtra("profile_id", -1);
		addPreferencesFromResource(R.xml.setup_pref);
		addGroups(R.string.PKEY_REPLY_LIST, Consts.LIST_ENTRY_ALL);
		addGroups(R.string.PKEY_NO_REPLY_LIST, Consts.LIST_ENTRY_NONE);
	}

	/**
	 * The list's choices: the first entry, contacts only, then each group by its _id.
	 */
	private void addGroups(int key, String first) {
		MyDatabase db = new MyDatabase(this);
		Cursor c = db.queryGroup(null, null, "name");
		CharSequence[] entries = new CharSequence[c.getCount() + 2];
		CharSequence[] values = new CharSequence[entries.length];
		entries[0] = values[0] = first;
		entries[1] = values[1] = Consts.LIST_ENTRY_CONTACTS_ONLY;
		for (int i = 2; c.moveToNext(); i++) {
			values[i] = c.getString(0);
			entries[i] = c.getString(1);
		}
		c.close();
		db.close();
		ListPreference list = (ListPreference) findPreference(getString(key));
		list.setEntries(entries);
		list.setEntryValues(values);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Util.saveProfile(this, profileId, Util.SAVE_ALL);
		Util.WidgetProfileUpdate(this, profileId, WidgetProfileUpdateService.FROM_ACTIVITY);
	}
}
