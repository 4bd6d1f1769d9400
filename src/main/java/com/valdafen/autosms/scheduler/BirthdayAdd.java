/*
 * Edits one birthday row and keeps its scheduler entry in step with it. onCreate loads the row
 * named by the "rowId" extra into date and time pickers, number, greeting and a status toggle, and
 * closes at once when no row matches. save writes the fields back. It then either rebuilds the
 * scheduler row through deactivateBirthday and activateBirthday, or, when the birthday is off or
 * fails BirthdayFragment.checkBirthdayOK, removes that row and re-arms the alarm.
 * ScheduleSmsService also uses the static helpers, calling activateBirthday after a send to move
 * the entry to next year.
 */
package com.valdafen.autosms.scheduler;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.valdafen.autosms.MyDatabase;
import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;
import com.valdafen.autosms.scheduler.fragment.BirthdayFragment;

import java.util.Calendar;

/**
 * The editor of a birthday row ("rowId"): its date, send time, number, greeting and on/off;
 * an active birthday has a "Birthday" row in the scheduler for its coming date.
 */
public class BirthdayAdd extends Activity {

	private long rowId;
	private DatePicker dpDate;
	private TimePicker tpTime;
	private EditText etNumber, etMsg;
	private ToggleButton tbStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.onActivityCreateSetTheme(this);
		Util.setLocale(getBaseContext());
		setContentView(R.layout.birthday_add_layout);
		// A missing extra gives -1; when no row has the id, the screen closes below.
		rowId = getIntent().getLongExtra("rowId", -1);
		dpDate = (DatePicker) findViewById(R.id.dpDate);
		tpTime = (TimePicker) findViewById(R.id.tpTime);
		etNumber = (EditText) findViewById(R.id.etNumber);
		etMsg = (EditText) findViewById(R.id.etMsg);
		tbStatus = (ToggleButton) findViewById(R.id.tbStatus);
		MyDatabase db = new MyDatabase(this);
		Cursor c = db.queryBirthday("_id = ?", new String[] { Long.toString(rowId) }, null, null);
		// With no matching row, the cursor and database are closed before the screen finishes,
		// just as on the normal path.
		if (!c.moveToFirst()) {
			c.close();
			db.close();
			finish();
			return;
		}
		((TextView) findViewById(R.id.tvName)).setText(c.getString(2));
		// Column 3 holds date and time in one string, read twice: once for the date part and once
		// for the time part. A null column starts both pickers at now.
		Calendar date = c.isNull(3) ? Calendar.getInstance() : BirthdayFragment.getBirthdayCalendar(c.getString(3), false);
		Calendar time = c.isNull(3) ? Calendar.getInstance() : BirthdayFragment.getBirthdayCalendar(c.getString(3), true);
		dpDate.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		tpTime.setCurrentHour(time.get(Calendar.HOUR_OF_DAY));
		tpTime.setCurrentMinute(time.get(Calendar.MINUTE));
		etNumber.setText(c.getString(4));
		// A null or empty greeting shows the default birthday text, so saving without edits stores
		// that text.
		etMsg.setText(c.isNull(5) || c.getString(5).length() == 0 ? getString(R.string.TEXT_Happy_Birthday) : c.getString(5));
		// Status 1 is on; any other value shows as off.
		tbStatus.setChecked(c.getInt(6) == 1);
		c.close();
		db.close();
		findViewById(R.id.btSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		Calendar date = Calendar.getInstance();
		date.set(dpDate.getYear(), dpDate.getMonth(), dpDate.getDayOfMonth());
		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, tpTime.getCurrentHour());
		time.set(Calendar.MINUTE, tpTime.getCurrentMinute());
		// Seconds are zeroed so the stored string and the coming send time fall on the whole
		// minute. The date Calendar keeps the current clock, but only its month, day and year are
		// read later.
		time.set(Calendar.SECOND, 0);
		int status = tbStatus.isChecked() ? 1 : 0;
		MyDatabase db = new MyDatabase(this);
		// The row is written before the check below, which receives only the row id.
		db.updateBirthday(rowId, -1, null, getBirtdayString(date, time), etNumber.getText().toString(),
				etMsg.getText().toString(), status);
		// The old scheduler row is removed without re-arming, because activateBirthday re-arms
		// after inserting the new row.
		if (status == 1 && BirthdayFragment.checkBirthdayOK(this, rowId)) {
			deactivateBirthday(this, rowId, false);
			activateBirthday(this, rowId, date, time);
		} else {
			// A birthday switched on but failing the check is stored as off (status 0), so the
			// toggle and the scheduler agree.
			if (status == 1)
				db.updateBirthday(rowId, -1, null, null, null, null, 0);
			deactivateBirthday(this, rowId, true);
		}
		db.close();
		finish();
	}

	/**
	 * "month/day/year/hour/minute/second", as BirthdayFragment.getBirthdayCalendar reads it.
	 */
	public static String getBirtdayString(Calendar calDate, Calendar calTime) {
		// Calendar months start at 0, hence the +1: 5 March 1990 at 08:30:00 gives
		// "3/5/1990/8/30/0".
		return (calDate.get(Calendar.MONTH) + 1) + "/" + calDate.get(Calendar.DAY_OF_MONTH) + "/" + calDate.get(Calendar.YEAR)
				+ "/" + calTime.get(Calendar.HOUR_OF_DAY) + "/" + calTime.get(Calendar.MINUTE) + "/" + calTime.get(Calendar.SECOND);
	}

	/**
	 * The next time the birthday comes, at its send time: this year's, or next year's once that
	 * has passed.
	 */
	public static Calendar getComingBirthday(Calendar calBirthday, Calendar calBirthdayTime) {
		Calendar now = Calendar.getInstance();
		Calendar coming = Calendar.getInstance();
		coming.set(now.get(Calendar.YEAR), calBirthday.get(Calendar.MONTH), calBirthday.get(Calendar.DAY_OF_MONTH),
				calBirthdayTime.get(Calendar.HOUR_OF_DAY), calBirthdayTime.get(Calendar.MINUTE), calBirthdayTime.get(Calendar.SECOND));
		coming.set(Calendar.MILLISECOND, 0);
		// A time equal to now counts as passed. For a 12 June birthday sent at 09:00 and checked
		// on 12 June at 10:00, this year's time is before now, so 12 June next year is returned.
		// Under the default lenient Calendar, 29 February in a non-leap year rolls to 1 March.
		if (!coming.after(now))
			coming.add(Calendar.YEAR, 1);
		return coming;
	}

	/**
	 * Arms the birthday: its "Birthday" scheduler row (time_disp holds the birthday's _id) for
	 * the coming date, then the alarm.
	 */
	public static void activateBirthday(Context ctx, long rowId, Calendar calBirthday, Calendar calBirthdayTime) {
		MyDatabase db = new MyDatabase(ctx);
		Cursor c = db.queryBirthday("_id = ?", new String[] { Long.toString(rowId) }, null, null);
		if (c.moveToFirst()) {
			// Any earlier entry for this birthday is deleted first, so repeated activation does
			// not stack rows.
			db.deleteSchedulerByBirthDayId(String.valueOf(rowId));
			// Columns 4, 2 and 5 of the birthday (number, name, greeting) become the scheduler
			// row's recipient, name and message.
			db.insertScheduler(0, getComingBirthday(calBirthday, calBirthdayTime).getTimeInMillis(), String.valueOf(rowId),
					c.getString(4), c.getString(2), c.getString(5), MyDatabase.STATUS_BIRTHDAY, 0, 0, 0);
		}
		c.close();
		db.close();
		// The alarm is re-armed even when no row was found, so it still follows the remaining
		// rows.
		ScheduleSmsService.setScheduleAlarm(ctx);
	}

	/**
	 * Takes the birthday's scheduler row away (every birthday's for a rowId of 0 or less), and
	 * arms the alarm again when asked.
	 */
	public static void deactivateBirthday(Context ctx, long rowId, boolean bRearm) {
		MyDatabase db = new MyDatabase(ctx);
		if (rowId > 0)
			db.deleteSchedulerByBirthDayId(String.valueOf(rowId));
		else
			db.deleteSchedulerByStatus(MyDatabase.STATUS_BIRTHDAY);
		db.close();
		if (bRearm)
			ScheduleSmsService.setScheduleAlarm(ctx);
	}
}
