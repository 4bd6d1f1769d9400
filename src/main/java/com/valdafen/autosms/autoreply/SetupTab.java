package com.valdafen.autosms.autoreply;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.valdafen.autosms.Consts;
import com.valdafen.autosms.MyDatabase;
import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;

import java.util.Calendar;
import java.util.Date;

/**
 * The profile editor: the profile ("profile_id") is in the preferences (Util.restoreProfile);
 * on leaving, they are saved back to it.
 */
public class SetupTab extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	private long profileId;
	private SharedPreferences sp;
	private ListPreference respondFor;
	// the "Reply for" being chosen and the values asked for it so far
	private String kind;
	private Calendar start, end;
	private int days;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.onActivityCreateSetTheme(this);
		Util.setLocale(getBaseContext());
		// -1 when the intent names no profile.
		profileId = getIntent().getLongExtra("profile_id", -1);
		addPreferencesFromResource(R.xml.setup_pref);
		// Groups are read on each create, so the lists show groups added since.
		addGroups(R.string.PKEY_REPLY_LIST, Consts.LIST_ENTRY_ALL);
		addGroups(R.string.PKEY_NO_REPLY_LIST, Consts.LIST_ENTRY_NONE);
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		respondFor = (ListPreference) findPreference(getString(R.string.PKEY_RESPOND_FOR));
		respondFor.setOnPreferenceChangeListener(this);
		showRespondFor();
	}

	/**
	 * A "Reply for" is taken once the values that it needs are set: 480 a duration, 500 the date
	 * and time of its start and stop, 999 the times of day of its start and stop and the week
	 * days. Cancel on any of them keeps the earlier choice.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {
		kind = (String) value;
		// 500 is the one-off kind with its own start and stop keys; the other kinds use the
		// time-of-day keys.
		boolean once = kind.equals("500");
		start = calendar(once ? R.string.PKEY_CALENDAR_START : R.string.PKEY_START_TIME);
		end = calendar(once ? R.string.PKEY_CALENDAR_END : R.string.PKEY_END_TIME);
		// For 480 the stored minutes become the picker's start, so 90 shows as 1:30.
		if (kind.equals("480")) {
			int min = sp.getInt(getString(R.string.PKEY_SELECT_TIME), 0);
			start.set(Calendar.HOUR_OF_DAY, min / 60);
			start.set(Calendar.MINUTE, min % 60);
		}
		days = sp.getInt(getString(R.string.PKEY_REPEAT), 0);
		ask(0);
		// Returning false keeps the old value; take() sets the new one only after the last
		// dialog's OK.
		return false;
	}

	/** The stored time of that key, or now, to the minute. */
	private Calendar calendar(int key) {
		Calendar cal = Calendar.getInstance();
		// A stored 0 or a missing key means now.
		if (sp.getLong(getString(key), 0) > 0)
			cal.setTimeInMillis(sp.getLong(getString(key), 0));
		// Seconds and milliseconds are cleared, so stored times fall on the minute.
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/**
	 * Shows the dialog of that step of the kind's steps: d and t the date and time of the start
	 * (or the duration), D and T those of the stop, w the week days. After the last, takes the kind.
	 */
	private void ask(final int step) {
		// Any other kind needs no values and is taken at once.
		String steps = kind.equals("480") ? "t" : kind.equals("500") ? "dtDT" : kind.equals("999") ? "tTw" : "";
		if (step == steps.length()) {
			take();
			return;
		}
		char c = steps.charAt(step);
		// Upper-case steps set the stop and lower-case steps the start.
		final Calendar cal = Character.isUpperCase(c) ? end : start;
		int title = c == 'w' ? R.string.TEXT_REPEAT_ON : kind.equals("480") ? R.string.TEXT_SET_DURATION
				: cal == end ? R.string.TEXT_STOP : R.string.TEXT_START;
		AlertDialog dialog;
		if (c == 'w') {
			CharSequence[] names = new CharSequence[7];
			boolean[] checked = new boolean[7];
			for (int i = 0; i < 7; i++) {
				names[i] = getString(Util.dayShort[i]);
				// Bit i of days is day i of Util.dayShort, so 5 checks days 0 and 2.
				checked[i] = (days & 1 << i) != 0;
			}
			// OK moves on to the next step; cancel closes without take(), so the earlier choice
			// stays.
			dialog = new AlertDialog.Builder(this).setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface d, int which, boolean isChecked) {
							days = isChecked ? days | 1 << which : days & ~(1 << which);
						}
					}).setPositiveButton(R.string.TEXT_OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							ask(step + 1);
						}
					}).setNegativeButton(R.string.TEXT_CANCEL, null).create();
		} else if (Character.toLowerCase(c) == 'd')
			dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month, int day) {
					// Only the date changes here; the hour and minute wait for the time step that
					// follows.
					cal.set(year, month, day);
					ask(step + 1);
				}
			}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		else
			dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hour, int minute) {
					cal.set(Calendar.HOUR_OF_DAY, hour);
					cal.set(Calendar.MINUTE, minute);
					ask(step + 1);
				}
			}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
		dialog.setTitle(title);
		dialog.show();
	}

	/** Stores the values asked for under the keys that the profile is saved from, and the kind. */
	private void take() {
		SharedPreferences.Editor ed = sp.edit();
		// A duration of 1:30 is stored as 90 minutes.
		if (kind.equals("480"))
			ed.putInt(getString(R.string.PKEY_SELECT_TIME), start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE));
		else if (kind.equals("500"))
			ed.putLong(getString(R.string.PKEY_CALENDAR_START), start.getTimeInMillis())
					.putLong(getString(R.string.PKEY_CALENDAR_END), end.getTimeInMillis());
		else if (kind.equals("999"))
			ed.putLong(getString(R.string.PKEY_START_TIME), start.getTimeInMillis())
					.putLong(getString(R.string.PKEY_END_TIME), end.getTimeInMillis())
					.putInt(getString(R.string.PKEY_REPEAT), days);
		ed.commit();
		// Set after the values are stored, so the summary below reads the new ones.
		respondFor.setValue(kind);
		showRespondFor();
	}

	/** The "Reply for" summary: the choice, or its values as the profile list shows them. */
	private void showRespondFor() {
		CharSequence summary = respondFor.getEntry();
		String value = respondFor.getValue();
		if ("480".equals(value)) {
			int min = sp.getInt(getString(R.string.PKEY_SELECT_TIME), 0);
			// 90 minutes shows as 1, the hour word, 30, the minute word.
			summary = min / 60 + Util.convertHourString(this, min / 60) + min % 60 + Util.convertMinString(this, min % 60);
		} else if ("500".equals(value))
			summary = format(R.string.PKEY_CALENDAR_START, true) + " - " + format(R.string.PKEY_CALENDAR_END, true);
		else if ("999".equals(value))
			summary = format(R.string.PKEY_START_TIME, false) + " - " + format(R.string.PKEY_END_TIME, false) + ", "
					+ Util.getRepeatDays(this, sp.getInt(getString(R.string.PKEY_REPEAT), 0));
		respondFor.setSummary(summary);
	}

	private String format(int key, boolean withDate) {
		// A missing key gives 0, the epoch.
		Date d = new Date(sp.getLong(getString(key), 0));
		String time = DateFormat.getTimeFormat(this).format(d);
		return withDate ? DateFormat.getMediumDateFormat(this).format(d) + " " + time : time;
	}

	/**
	 * The list's choices: the first entry, contacts only, then each group by its _id.
	 */
	private void addGroups(int key, String first) {
		MyDatabase db = new MyDatabase(this);
		Cursor c = db.queryGroup(null, null, "name");
		// Two fixed entries come before the groups.
		CharSequence[] entries = new CharSequence[c.getCount() + 2];
		CharSequence[] values = new CharSequence[entries.length];
		entries[0] = values[0] = first;
		entries[1] = values[1] = Consts.LIST_ENTRY_CONTACTS_ONLY;
		for (int i = 2; c.moveToNext(); i++) {
			// Column 0, the group's _id, is the value, and column 1 is the name shown.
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
		// Saving on every pause covers each way of leaving; the widget is then told of the change.
		Util.saveProfile(this, profileId, Util.SAVE_ALL);
		Util.WidgetProfileUpdate(this, profileId, WidgetProfileUpdateService.FROM_ACTIVITY);
	}
}
