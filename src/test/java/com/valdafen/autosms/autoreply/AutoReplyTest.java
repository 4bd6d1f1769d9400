/*
 * Tests the auto-reply feature from the user's side: before each test a profile named Work is
 * created and switched on in the list fragment "rply" of ItemListActivity. Simulated SMS, calls
 * and alarms from TestPhone then run the app's receivers and services. The tests check the SMS
 * sent, history rows, notifications, ringer mode and scheduled alarms. Profile settings are
 * written straight to the profile's database row through setPref, and most take effect without the
 * setup screen. lastSent clears what it reads, so each assertion sees only the SMS sent since the
 * one before.
 */
package com.valdafen.autosms.autoreply;

import static com.valdafen.autosms.TestPhone.app;
import static com.valdafen.autosms.TestPhone.callState;
import static com.valdafen.autosms.TestPhone.fireDueAlarms;
import static com.valdafen.autosms.TestPhone.lastSent;
import static com.valdafen.autosms.TestPhone.missedCall;
import static com.valdafen.autosms.TestPhone.receiveSms;
import static com.valdafen.autosms.TestPhone.rows;
import static com.valdafen.autosms.TestPhone.withSms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valdafen.autosms.MyDatabase;
import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;
import com.valdafen.autosms.main.ItemListActivity;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AutoReplyTest {

	/**
	 * The list screen opened in profileOn; the helpers below find the profile list and menu
	 * buttons in it.
	 */
	private ItemListActivity activity;
	/**
	 * Id of the Work profile, read back from the database because the dialog that creates it does
	 * not return it.
	 */
	private long profileId;

	/** A profile made with the auto-reply screen's New profile button, then switched on there. */
	@Before
	public void profileOn() throws Exception {
		// Set before anything sends, so the SMS the app sends are recorded for lastSent.
		withSms();
		activity = Robolectric.buildActivity(ItemListActivity.class,
				new Intent(app(), ItemListActivity.class).putExtra("fragment_name", "rply")).setup().get();
		// New profile opens a dialog with a name field; OK creates the profile row.
		activity.findViewById(R.id.btNewProfile).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.etMyCustPrefText)).setText("Work");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The first row is taken as the Work profile, which holds only while this is the only
		// profile in the table.
		profileId = firstProfileId();
		// Switching on schedules the start alarm; firing what is due makes the profile active
		// before each test body runs.
		switchOnOff();
		fireDueAlarms();
	}

	private static long firstProfileId() {
		MyDatabase db = new MyDatabase(app());
		Cursor c = db.queryProfile(null, null, null, null);
		c.moveToFirst();
		// Column 0 of the profile query is read as the id.
		long id = c.getLong(0);
		c.close();
		db.close();
		return id;
	}

	private ListView profiles() {
		ListView lv = (ListView) activity.findViewById(R.id.lvProfile);
		// Measured and laid out by hand because the list has no window; only then do getChildAt
		// calls return row views.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		return lv;
	}

	private void switchOnOff() {
		profiles().getChildAt(0).findViewById(R.id.tbOnOff).performClick();
		// Idled so the alarm scheduling or cancelling started by the toggle has run.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Writes one column of this profile's settings row; the dataN columns take strings even for
	 * on/off settings, as "true".
	 */
	private void setPref(String column, String value) {
		ContentValues cv = new ContentValues();
		cv.put(column, value);
		MyDatabase db = new MyDatabase(app());
		db.updatePref(profileId, cv);
		db.close();
	}

	@Test
	public void smsFromAllowedNumberGetsReplyListedInHistory() {
		receiveSms("5551234", "Are you there?");
		// The default reply text goes back to the sender, shown by lastSent as "number: text".
		assertEquals("5551234: " + app().getString(R.string.AUTO_REPLY_MSG_DEFAULT), lastSent());
		// The reply counter stored under PKEY_SECT_CNT reads 1 after the one reply.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app()).getInt(app().getString(R.string.PKEY_SECT_CNT), 0));
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 1's text includes the count, here " 1".
		assertTrue(shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TEXT).contains(" 1"));
		// the quick-reply link opens the instant messages on the sender
		Intent quick = shadowOf(shadowOf(nm).getNotification(7).contentIntent).getSavedIntent();
		assertEquals("5551234", quick.getStringExtra("number"));
		assertEquals("Are you there?", quick.getStringExtra("received_msg"));

		// Opens the reply history, which must list the one reply with the sender's number.
		activity.onItemSelected("rplyhis");
		ShadowLooper.idleMainLooper();
		ListView history = (ListView) activity.findViewById(R.id.listView1);
		assertEquals(1, history.getAdapter().getCount());
		View row = history.getAdapter().getView(0, null, history);
		assertEquals("5551234", ((TextView) row.findViewById(R.id.text1)).getText().toString());
	}

	@Test
	public void openForwardHistoryKeepsToItsTableAndDeletesTheTickedRow() {
		// Left switched to the forward table after the inserts: the check after the SMS shows the
		// reply still lands in "history".
		MyDatabase.HISTORY_TABLE_NAME = MyDatabase.FORWARD_HISTORY_TABLE_NAME;
		MyDatabase db = new MyDatabase(app());
		for (String name : new String[] { "A", "B", "C", "D", "E" })
			db.insertHistory(0, name, "1");
		db.close();
		activity.onItemSelected("fwdhis");
		ShadowLooper.idleMainLooper();
		receiveSms("5551234", "Hi");
		assertEquals(1, rows("history"));

		// Delete mode puts a check box on each row; selection then follows ticked boxes.
		activity.findViewById(R.id.btTitleDelete).performClick();
		ListView lv = (ListView) activity.findViewById(R.id.listView1);
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		// a tap beside an unticked box selects nothing
		lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
		// Ticking the second row's box and tapping the row selects just that row, so the button
		// reads "Delete 1".
		View second = lv.getChildAt(1);
		second.findViewById(R.id.checkBox1).performClick();
		lv.performItemClick(second, 1, lv.getItemIdAtPosition(1));
		assertEquals(app().getString(R.string.TEXT_Delete) + " 1", activity.btActionButton2.getText().toString());
		activity.findViewById(R.id.btActionButton2).performClick();
		// Five forward rows minus the one ticked leaves four, in the table and in the list.
		assertEquals(4, rows("fwd_history"));
		assertEquals(4, lv.getAdapter().getCount());

		// This second pass ends, after the confirm dialog, with every forward row gone while the
		// one reply row in "history" stays.
		activity.findViewById(R.id.btTitleDelete).performClick();
		activity.findViewById(R.id.btActionButton1).performClick();
		activity.findViewById(R.id.btActionButton2).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, rows("fwd_history"));
		assertEquals(1, rows("history"));
	}

	@Test
	public void missedCallGetsCallMessage() {
		// data15 switches on the missed-call reply and data4 holds its text, which is what gets
		// sent.
		setPref("data15", "true");
		setPref("data4", "Call you back soon");
		missedCall("5550001");
		assertEquals("5550001: Call you back soon", lastSent());
		// an answered call is no missed call
		callState(TelephonyManager.EXTRA_STATE_RINGING, "5550002");
		callState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		callState(TelephonyManager.EXTRA_STATE_IDLE, null);
		// Ringing, off hook, then idle is an answered call, so nothing is sent.
		assertNull(lastSent());
	}

	@Test
	public void switchedOffProfileSendsNothing() throws Exception {
		// A second toggle switches the profile off, and firing the due alarm runs the stop.
		switchOnOff();
		fireDueAlarms();
		// The default true makes a missing key fail this check too, so the stop must have written
		// false.
		assertTrue(!PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("Autoreply_7", true));
		receiveSms("5551234", "Hello");
		assertNull(lastSent());
		// No reply was sent, so no history row was added.
		assertEquals(0, rows("history"));
	}

	@Test
	public void silentModeLetsOnlyExcludedCallersRing() throws Exception {
		// data18 turns on silent mode and data25 lists the caller who may still ring; the profile
		// is switched off and on again, firing alarms each time, so the start runs with these
		// settings.
		setPref("data18", "true");
		setPref("data25", "5550001");
		switchOnOff();
		fireDueAlarms();
		switchOnOff();
		fireDueAlarms();
		AudioManager am = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
		// An unlisted caller leaves the phone silent; 5550001 is listed, so its ringing raises the
		// ringer to normal until the call ends.
		callState(TelephonyManager.EXTRA_STATE_RINGING, "5559999");
		assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
		callState(TelephonyManager.EXTRA_STATE_IDLE, null);
		callState(TelephonyManager.EXTRA_STATE_RINGING, "5550001");
		assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
		callState(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
		switchOnOff();
		fireDueAlarms();
		// Switching the profile off puts the ringer back to normal.
		assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
	}

	@Test
	public void replyOnceRepliesToTheFirstSmsOnly() {
		// With data17 on, the first SMS is answered and a later one, here from 15551234, gets no
		// reply.
		setPref("data17", "true");
		receiveSms("5551234", "One");
		assertEquals("5551234: " + app().getString(R.string.AUTO_REPLY_MSG_DEFAULT), lastSent());
		receiveSms("15551234", "Two");
		assertNull(lastSent());
	}

	@Test
	public void noReplyListGroupIsNotAnswered() {
		MyDatabase db = new MyDatabase(app());
		// A group Family holding Mum's number is saved, and data28 names that group by its id as a
		// string.
		long group = db.insertGroup("Family");
		db.insertGroupDetail(group, "Mum", "5559999", 2, 0, 0);
		db.close();
		setPref("data28", Long.toString(group));
		receiveSms("5559999", "Hi");
		// Mum's number is in the group, so no reply; an SMS from any other number is still
		// answered.
		assertNull(lastSent());
		receiveSms("5551234", "Hi");
		assertEquals("5551234: " + app().getString(R.string.AUTO_REPLY_MSG_DEFAULT), lastSent());
	}

	@Test
	public void contactsOnlyListSkipsUnknownNumbers() {
		// No contacts are set up, so 5551234 is unknown and gets no reply.
		setPref("data12", "Contacts Only");
		receiveSms("5551234", "Hi");
		assertNull(lastSent());
	}

	@Test
	public void keywordsChooseWhichSmsGetReplies() {
		// data29 lists keywords that must appear and data30 keywords that block: "hello" has none,
		// "ASAP please" matches "asap" despite the case, and "urgent spam offer" matches both,
		// where the blocking word wins.
		setPref("data29", "urgent, asap");
		setPref("data30", "spam");
		receiveSms("5551234", "hello");
		assertNull(lastSent());
		receiveSms("5551234", "ASAP please");
		assertEquals("5551234: " + app().getString(R.string.AUTO_REPLY_MSG_DEFAULT), lastSent());
		receiveSms("5551234", "urgent spam offer");
		assertNull(lastSent());
	}

	@Test
	public void ignoredNumbersGetNoReply() {
		// data19 switches on the ignore list in data20, which holds comma-separated numbers; the
		// sender is the second one.
		setPref("data19", "true");
		setPref("data20", "5550000, 5551234");
		receiveSms("5551234", "Hi");
		assertNull(lastSent());
		// a sender named by letters has no digits to compare: it is none of these numbers
		assertFalse(AutoReplyService.isNumberInText("5550000, 5551234", "MyBank"));
	}

	@Test
	public void deleteModeRowsKeepTheirNameLeftOfTheCheckBox() {
		// Counted first so the check below needs no fixed number of profiles.
		int before = rows("profile");
		activity.findViewById(R.id.btTitleDelete).performClick();
		View row = profiles().getChildAt(0);
		View name = row.findViewById(R.id.tvProfileName);
		View box = row.findViewById(R.id.checkbox1);
		// In delete mode the name must still have width and the box must start at or right of the
		// name's right edge.
		assertTrue(name.getWidth() > 0);
		assertTrue(box.getLeft() >= name.getRight());
		box.performClick();
		activity.findViewById(R.id.btActionButton2).performClick();
		assertEquals(before - 1, rows("profile"));
	}

	private ActivityController<SetupTab> openSetupTab() {
		// A row tap starts SetupTab; replaying that intent builds the setup screen for this
		// profile.
		profiles().getChildAt(0).findViewById(R.id.RelativeLayout1).performClick();
		return Robolectric.buildActivity(SetupTab.class, shadowOf(activity).getNextStartedActivity()).setup();
	}

	/** Picks that "Reply for" in SetupTab's list (its dialog hands the choice to the entry's listener). */
	private static void pickReplyFor(SetupTab setup, String value) {
		// Calls the entry's change listener directly with the value, as the entry's list dialog
		// would on a choice.
		Preference respondFor = setup.findPreference(app().getString(R.string.PKEY_RESPOND_FOR));
		respondFor.getOnPreferenceChangeListener().onPreferenceChange(respondFor, value);
		ShadowLooper.idleMainLooper();
	}

	/** Sets the date (or else the time) of cal in the dialog shown, and OK. */
	private static void setInDialog(Calendar cal, boolean date) {
		// The latest dialog must be the date or time picker asked for; the wrong kind fails the
		// cast.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		if (date)
			((DatePickerDialog) d).updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		else
			((TimePickerDialog) d).updateTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Back in the list: the row shows the start and stop, and switching it on arms its alarms at them. */
	private void listedAndArmed(Calendar start, Calendar stop) {
		// Reopening the list reloads the rows from the database.
		activity.onItemSelected("rply");
		ShadowLooper.idleMainLooper();
		View row = profiles().getChildAt(0);
		java.text.DateFormat time = DateFormat.getTimeFormat(app());
		// The labels end with the formatted time, so endsWith is used.
		assertTrue(((TextView) row.findViewById(R.id.tvStartTime)).getText().toString().endsWith(time.format(start.getTime())));
		assertTrue(((TextView) row.findViewById(R.id.tvStopTime)).getText().toString().endsWith(time.format(stop.getTime())));
		switchOnOff();
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// Each alarm is compared by whole minutes (milliseconds / 60000): an alarm whose action
		// ends with START_BG_SERVICE must match start, any other must match stop.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			assertEquals((shadowOf(a.operation).getSavedIntent().getAction().endsWith("START_BG_SERVICE") ? start : stop).getTimeInMillis() / 60000,
					a.triggerAtTime / 60000);
		// Exactly two alarms: one start and one stop.
		assertEquals(2, shadowOf(am).getScheduledAlarms().size());
	}

	@Test
	public void onceAndRepeatingReplyForShowInTheListAndArmTheirAlarms() {
		// Start is an hour from now and stop an hour after that, so both lie ahead of the clock.
		Calendar start = Calendar.getInstance();
		start.add(Calendar.HOUR_OF_DAY, 1);
		Calendar stop = (Calendar) start.clone();
		stop.add(Calendar.HOUR_OF_DAY, 1);

		ActivityController<SetupTab> setup = openSetupTab();
		// After "500" the screen asks for the start date, start time, stop date and stop time in
		// that order, as the four setInDialog calls answer.
		pickReplyFor(setup.get(), "500");
		setInDialog(start, true);
		setInDialog(start, false);
		setInDialog(stop, true);
		setInDialog(stop, false);
		// Ending SetupTab's lifecycle stores the choices before the list is checked.
		setup.pause().stop().destroy();
		listedAndArmed(start, stop);

		setup = openSetupTab();
		// Picking "999" and then Cancel on its dialog must leave "500" as the entry's value.
		pickReplyFor(setup.get(), "999");
		// Cancel keeps the earlier choice
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ListPreference respondFor = (ListPreference) setup.get().findPreference(app().getString(R.string.PKEY_RESPOND_FOR));
		assertEquals("500", respondFor.getValue());
		pickReplyFor(setup.get(), "999");
		setInDialog(start, false);
		setInDialog(stop, false);
		// DAY_OF_WEEK runs from 1 for Sunday, so minus 1 gives the 0-based item in the days dialog
		// and in Util.dayShort: a Wednesday (4) ticks item 3.
		int day = start.get(Calendar.DAY_OF_WEEK) - 1;
		AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(days).clickOnItem(day);
		days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The entry's summary and the row's repeat label end with the short name of the ticked
		// day.
		assertTrue(respondFor.getSummary().toString().endsWith(app().getString(Util.dayShort[day])));
		setup.pause().stop().destroy();
		listedAndArmed(start, stop);
		assertEquals(app().getString(Util.dayShort[day]), ((TextView) profiles().getChildAt(0).findViewById(R.id.tvRepeat)).getText().toString());

		// a set duration of 1 h 30 min
		setup = openSetupTab();
		// After "480" only a time dialog follows, and its hour and minute set the duration: 1 and
		// 30 give "1", the hour unit, "30" and the minute unit.
		pickReplyFor(setup.get(), "480");
		Calendar duration = Calendar.getInstance();
		duration.set(Calendar.HOUR_OF_DAY, 1);
		duration.set(Calendar.MINUTE, 30);
		setInDialog(duration, false);
		setup.pause().stop().destroy();
		activity.onItemSelected("rply");
		ShadowLooper.idleMainLooper();
		assertEquals("1" + Util.convertHourString(app(), 1) + "30" + Util.convertMinString(app(), 30),
				((TextView) profiles().getChildAt(0).findViewById(R.id.tvDuration)).getText().toString());
	}

	@Test
	public void editedInSetupTabShowsInTheList() {
		profiles().getChildAt(0).findViewById(R.id.RelativeLayout1).performClick();
		Intent edit = shadowOf(activity).getNextStartedActivity();
		ActivityController<SetupTab> setup = Robolectric.buildActivity(SetupTab.class, edit).setup();
		// The name is written to the default SharedPreferences that the setup screen edits;
		// destroying the screen must carry it into the list row.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(app().getString(R.string.PKEY_PROFILE_NAME), "Holiday").commit();
		setup.pause().stop().destroy();
		activity.onItemSelected("rply");
		ShadowLooper.idleMainLooper();
		assertEquals("Holiday", ((TextView) profiles().getChildAt(0).findViewById(R.id.tvProfileName)).getText().toString());
	}
}
