/*
 * Tests of scheduled SMS. saveInEditor drives SchedulerAdd to store a row one hour ahead.
 * timeComes moves every stored time two hours back, re-arms the alarm and fires what is due. row
 * and count read the scheduler table through MyDatabase. Sending, retrying, pausing, daily
 * repeats, edit and copy, rejected input and birthdays are each checked against that table and
 * against lastSent.
 */
package com.valdafen.autosms.scheduler;

import static com.valdafen.autosms.TestPhone.app;
import static com.valdafen.autosms.TestPhone.fireAlarmsWithin;
import static com.valdafen.autosms.TestPhone.fireDueAlarms;
import static com.valdafen.autosms.TestPhone.lastSent;
import static com.valdafen.autosms.TestPhone.withSms;
import static com.valdafen.autosms.TestPhone.withoutSms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.valdafen.autosms.MyDatabase;
import com.valdafen.autosms.R;
import com.valdafen.autosms.main.ItemListActivity;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

	/** Saves a schedule in its editor, an hour from now. */
	private static void saveInEditor(Intent intent, String to, String msg, int recurrence) {
		SchedulerAdd add = Robolectric.buildActivity(SchedulerAdd.class, intent).setup().get();
		Calendar cal = Calendar.getInstance();
		// Only the date and the hour are set from now plus one hour, and the minute keeps what the
		// picker already shows.
		cal.add(Calendar.HOUR_OF_DAY, 1);
		((DatePicker) add.findViewById(R.id.dpDate)).updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		((TimePicker) add.findViewById(R.id.tpTime)).setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		// A null recipient or message leaves the field as the editor filled it, so Edit and Copy
		// can keep the stored values.
		if (to != null)
			((EditText) add.findViewById(R.id.etTo)).setText(to);
		if (msg != null)
			((EditText) add.findViewById(R.id.etMsg)).setText(msg);
		((Spinner) add.findViewById(R.id.spnRecurrence)).setSelection(recurrence);
		add.findViewById(R.id.btSave).performClick();
		// Finishing the editor is taken as proof that the save was accepted.
		assertTrue(add.isFinishing());
	}

	private static void newSchedule(String to, String msg, int recurrence) {
		saveInEditor(new Intent(app(), SchedulerAdd.class), to, msg, recurrence);
	}

	/** Lets the time of every schedule come, as the clock would. */
	private static void timeComes() throws Exception {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("autosms.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// A row saved for one hour ahead becomes one hour overdue, so setScheduleAlarm arms it as
		// already due and fireDueAlarms sends it.
		db.execSQL("UPDATE scheduler SET time = time - ?", new Object[] { 2 * 3600 * 1000 });
		db.close();
		ScheduleSmsService.setScheduleAlarm(app());
		fireDueAlarms();
	}

	private static String[] row(String where) {
		MyDatabase db = new MyDatabase(app());
		Cursor c = db.queryScheduler(where, null, null, "_id");
		String[] r = null;
		if (c.moveToFirst())
			r = new String[] { c.getString(0), c.getString(3), c.getString(6), c.getString(7), c.getString(9), c.getString(1) };
		c.close();
		db.close();
		return r;
	}

	private static int count(String where) {
		MyDatabase db = new MyDatabase(app());
		Cursor c = db.queryScheduler(where, null, null, null);
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	@Test
	public void savedScheduleIsSentToEachRecipientAndListedInHistory() throws Exception {
		withSms();
		newSchedule("5550001, 5550002", "See you at 8", 0);
		assertEquals("Pending", row(null)[2]);
		timeComes();
		assertEquals("5550002: See you at 8", lastSent());
		assertEquals("Sent", row(null)[2]);
		// The recipients are stored without the space after the comma.
		assertEquals("5550001,5550002", row(null)[1]);

		ItemListActivity a = Robolectric.buildActivity(ItemListActivity.class,
				new Intent(app(), ItemListActivity.class).putExtra("fragment_name", "schhis")).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(1, ((ListView) a.findViewById(R.id.lvScheduler)).getAdapter().getCount());
		// the older list screen shows the history for a tab that is not the schedule's
		Scheduler old = Robolectric.buildActivity(Scheduler.class, new Intent(app(), Scheduler.class)
				.putExtra(Scheduler.TAB_NAME, Scheduler.TAB_NAME_BIRTHDAY)).setup().get();
		// The older Scheduler list opened on its birthday tab still shows the one sent row.
		assertEquals(1, ((ListView) old.findViewById(R.id.lvScheduler)).getAdapter().getCount());
	}

	@Test
	public void failedSendIsRetriedThenMarkedFailed() throws Exception {
		withoutSms();
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pkey_schedule_retry", "2").commit();
		newSchedule("5550001", "Hello", 0);
		timeComes();
		// With pkey_schedule_retry set to "2", the first failure leaves the row Pending with one
		// try counted.
		assertEquals("Pending", row(null)[2]);
		assertEquals("1", row(null)[4]);
		// a failed row waits a minute before its next try
		fireDueAlarms();
		assertEquals("1", row(null)[4]);
		// Only after another 61 seconds does the second try run, and it marks the row Failed with
		// two tries.
		fireAlarmsWithin(61 * 1000);
		assertEquals("Failed", row(null)[2]);
		assertEquals("2", row(null)[4]);
	}

	@Test
	public void pausedScheduleIsNotSent() throws Exception {
		withSms();
		newSchedule("5550001", "Hello", 0);
		ItemListActivity a = Robolectric.buildActivity(ItemListActivity.class,
				new Intent(app(), ItemListActivity.class).putExtra("fragment_name", "sch")).setup().get();
		ShadowLooper.idleMainLooper();
		ListView lv = (ListView) a.findViewById(R.id.lvScheduler);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, lv.getAdapter().getItemId(0));
		a.findViewById(R.id.btActionPause).performClick();
		ShadowLooper.idleMainLooper();
		// Choosing the row and then btActionPause sets its status to Pause, which the alarm then
		// skips.
		assertEquals("Pause", row(null)[2]);
		timeComes();
		assertNull(lastSent());
		assertEquals("Pause", row(null)[2]);
	}

	@Test
	public void dailyScheduleIsCarriedOnToTheNextDay() throws Exception {
		withSms();
		newSchedule("5550001", "Take the pills", 1);
		long first = Long.parseLong(row(null)[5]);
		timeComes();
		assertEquals("Sent", row(null)[2]);
		String[] next = row("status = 'Pending'");
		assertEquals("1", next[3]);
		long due = Long.parseLong(next[5]);
		assertTrue(due > System.currentTimeMillis());
		// The next Pending row is due 24 hours after the shifted time: saved for T+1h, moved back
		// to T-1h, it comes due again at T+23h.
		assertEquals(24 * 3600 * 1000L, due - (first - 2 * 3600 * 1000));
	}

	@Test
	public void editKeepsTheRowAndCopyMakesAnother() {
		newSchedule("5550001", "First", 0);
		String id = row(null)[0];
		// Edit mode saves over the same _id; Copy inserts a new row, so two rows then share
		// send_to 5550009.
		saveInEditor(new Intent(app(), SchedulerAdd.class).putExtra("_id", id).putExtra("Mode", "Edit"), "5550009", null, 0);
		assertEquals(1, count(null));
		assertEquals(id, row(null)[0]);
		assertEquals("5550009", row(null)[1]);
		saveInEditor(new Intent(app(), SchedulerAdd.class).putExtra("_id", id).putExtra("Mode", "Copy"), null, null, 0);
		assertEquals(2, count("send_to = '5550009'"));
	}

	@Test
	public void invalidScheduleIsNotSaved() {
		SchedulerAdd add = Robolectric.buildActivity(SchedulerAdd.class).setup().get();
		((EditText) add.findViewById(R.id.etTo)).setText("5550001");
		((EditText) add.findViewById(R.id.etMsg)).setText("Late");
		add.findViewById(R.id.btSave).performClick();
		// the pickers still show now, which has passed by the time it is saved
		assertEquals(0, count(null));
		assertTrue(!add.isFinishing());
	}

	@Test
	public void activatedBirthdayIsArmedForItsComingDate() {
		MyDatabase db = new MyDatabase(app());
		// The asserts below expect this birthday to come due on 15 March at 9 o'clock.
		long id = db.insertBirthday(0, "Ann", "3/15/1990/9/0/0", "", "", 0);
		db.close();
		// a tap on the row in the birthday tab opens its editor
		ScheduleTabFragActivity tabs = Robolectric.buildActivity(ScheduleTabFragActivity.class).setup().get();
		// Tab 2 is the birthday tab; the list is laid out at 480 by 800 so that getChildAt(0)
		// returns a row.
		tabs.OnTabSelect(2);
		ShadowLooper.idleMainLooper();
		ListView lv = (ListView) tabs.findViewById(R.id.lvScheduler);
		lv.measure(0, 0);
		lv.layout(0, 0, 480, 800);
		lv.getChildAt(0).findViewById(R.id.rlMain).performClick();
		Intent edit = shadowOf(tabs).getNextStartedActivity();
		assertEquals(id, edit.getLongExtra("rowId", -1));
		BirthdayAdd add = Robolectric.buildActivity(BirthdayAdd.class, edit).setup().get();
		((EditText) add.findViewById(R.id.etNumber)).setText("5550003");
		((ToggleButton) add.findViewById(R.id.tbStatus)).setChecked(true);
		// Saving with the status toggle on writes a scheduler row with status 'Birthday' and a due
		// time within the next 366 days.
		add.findViewById(R.id.btSave).performClick();
		String[] r = row("status = 'Birthday'");
		assertEquals("5550003", r[1]);
		Calendar due = Calendar.getInstance();
		due.setTimeInMillis(Long.parseLong(r[5]));
		assertEquals(Calendar.MARCH, due.get(Calendar.MONTH));
		assertEquals(15, due.get(Calendar.DAY_OF_MONTH));
		assertEquals(9, due.get(Calendar.HOUR_OF_DAY));
		assertTrue(due.getTimeInMillis() > System.currentTimeMillis());
		assertTrue(due.getTimeInMillis() < System.currentTimeMillis() + 366L * 24 * 3600 * 1000);
	}
}
