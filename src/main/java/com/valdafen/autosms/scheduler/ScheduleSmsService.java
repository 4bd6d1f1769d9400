/*
 * Runs when the alarm set by setScheduleAlarm fires: onStartCommand sends the due rows, re-arms
 * the alarm from the rows left, and stops itself. Due rows are read oldest first. "Birthday" rows
 * go to sendBirthday, which checks that the birthday is still on, logs a sent or failed row and
 * moves the birthday to next year. Other rows go to sendSchedule, which applies the retry limit to
 * one-off rows or inserts the next occurrence of recurring ones. Both send through send, which
 * splits the recipient list, and both end with notifySent. A start without the AlarmUp extra only
 * re-arms.
 */
package com.valdafen.autosms.scheduler;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.valdafen.autosms.Consts;
import com.valdafen.autosms.MyDatabase;
import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;
import com.valdafen.autosms.main.ItemListActivity;
import com.valdafen.autosms.scheduler.fragment.BirthdayFragment;

import java.util.Calendar;

/**
 * Sends the scheduled and birthday SMS: one alarm is armed for the earliest "Pending" or
 * "Birthday" row; when it goes off, each due row is sent to each of its recipients and set
 * "Sent" or "Failed" (or kept "Pending" for a retry), a recurring row is carried on to its next
 * time, a birthday is armed again for next year, and the alarm is armed again.
 */
public class ScheduleSmsService extends Service {

	/** Retry delay of a row that failed. */
	private static final long RETRY_DELAY = 60 * 1000;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The same intent and request code are used each time, so set replaces the one pending alarm
	 * and cancel matches it.
	 */
	private static PendingIntent alarmIntent(Context ctx) {
		Intent i = new Intent(ctx, ScheduleSmsService.class).putExtra("AlarmUp", true);
		return PendingIntent.getService(ctx, Consts.NOTI_SCHEDULE_SN, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Arms the alarm for the earliest row to send, or cancels it when there is none.
	 */
	public static void setScheduleAlarm(Context ctx) {
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		MyDatabase db = new MyDatabase(ctx);
		Cursor c = db.queryScheduler("status = ? OR status = ?",
				new String[] { MyDatabase.STATUS_PENDING, MyDatabase.STATUS_BIRTHDAY }, null, "time");
		// Rows are ordered by time, so the first is the earliest. A time already past is moved to
		// now, so overdue rows fire at once, and a row with failures (column 9) waits RETRY_DELAY
		// longer: a failed row due at 10:00, checked at 10:05, fires at 10:06.
		if (c.moveToFirst())
			am.set(AlarmManager.RTC_WAKEUP, Math.max(c.getLong(1), System.currentTimeMillis())
					+ (c.getInt(9) > 0 ? RETRY_DELAY : 0), alarmIntent(ctx));
		else
			am.cancel(alarmIntent(ctx));
		c.close();
		db.close();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only a start carrying AlarmUp sends; any other start, including one with a null intent,
		// just re-arms.
		if (intent != null && intent.getBooleanExtra("AlarmUp", false))
			sendDueRows();
		setScheduleAlarm(this);
		// Stopping with the start id takes effect only if no later start has arrived meanwhile.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private void sendDueRows() {
		MyDatabase db = new MyDatabase(this);
		// time <= now picks every overdue row, including any whose alarm fired late.
		Cursor c = db.queryScheduler("(status = ? OR status = ?) AND time <= ?", new String[] { MyDatabase.STATUS_PENDING,
				MyDatabase.STATUS_BIRTHDAY, Long.toString(System.currentTimeMillis()) }, null, "time");
		while (c.moveToNext()) {
			// Column 6 is the status.
			if (MyDatabase.STATUS_BIRTHDAY.equals(c.getString(6)))
				sendBirthday(db, c);
			else
				sendSchedule(db, c);
		}
		c.close();
		db.close();
	}

	private boolean send(String to, String msg) {
		boolean sent = true;
		// Recipients may be separated by commas or semicolons, and blank parts and the literal
		// "UNKOWN" are skipped. Because &= does not short-circuit, a failure still sends to the
		// remaining numbers while making the result false. With no number left, the result stays
		// true.
		for (String number : to.split("[,;]"))
			if (number.trim().length() > 0 && !number.trim().equals("UNKOWN"))
				sent &= Util.sendSMS(this, msg, number.trim(), null, 0);
		return sent;
	}

	private void sendSchedule(MyDatabase db, Cursor c) {
		long id = c.getLong(0);
		int recurrence = c.getInt(7), reTimes = c.getInt(8), failed = c.getInt(9);
		boolean sent = send(c.getString(3), c.getString(5));
		// Recurrence 0 is a one-off. A failure keeps it Pending until failed + 1 reaches the
		// "pkey_schedule_retry" limit: with the default 3, the first two failures stay Pending and
		// the third marks it Failed.
		if (recurrence == 0) {
			int maxRetry = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pkey_schedule_retry", "3"));
			if (sent)
				db.updateScheduleStatus(id, MyDatabase.STATUS_SENT, failed);
			else
				db.updateScheduleStatus(id, failed + 1 < maxRetry ? MyDatabase.STATUS_PENDING : MyDatabase.STATUS_FAILED, failed + 1);
		} else {
			// A recurring row is not retried: it is closed as Sent or Failed, and a fresh Pending
			// row carries the schedule on.
			db.updateScheduleStatus(id, sent ? MyDatabase.STATUS_SENT : MyDatabase.STATUS_FAILED, sent ? failed : failed + 1);
			// reTimes counts the remaining runs. 1 means this was the last; 0 means no end and
			// stays 0; 3 gives the next row 2.
			if (reTimes != 1) {
				// The next time is counted from the row's own time rather than from now, so the
				// time of day is kept.
				long next = nextTime(c.getLong(1), recurrence);
				db.insertScheduler(0, next, Util.getDateTimeString(this, next, false), c.getString(3), c.getString(4),
						c.getString(5), MyDatabase.STATUS_PENDING, recurrence, reTimes == 0 ? 0 : reTimes - 1, 0);
			}
		}
		notifySent(sent, c.getString(4));
	}

	/**
	 * The first time after now on the row's recurrence (R.array.msg_recurrence_array: once, daily,
	 * weekly, monthly, yearly).
	 */
	static long nextTime(long time, int recurrence) {
		// Indexed by recurrence position. Index 0 is not reached from sendSchedule, which calls
		// this only for a non-zero recurrence.
		int[] fields = { 0, Calendar.DAY_OF_MONTH, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR };
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		// Steps repeat until the time is past now, so missed periods are skipped: a daily row due
		// Monday 08:00 and handled Wednesday 10:00 moves to Thursday 08:00. A monthly step from 31
		// January lands on 28 or 29 February, and later steps continue from that day.
		do
			cal.add(fields[recurrence], 1);
		while (cal.getTimeInMillis() <= System.currentTimeMillis());
		return cal.getTimeInMillis();
	}

	private void sendBirthday(MyDatabase db, Cursor c) {
		// A birthday row stores the birthday's id as text in column 2.
		long rowId = Long.parseLong(c.getString(2));
		Cursor b = db.queryBirthday("_id = ?", new String[] { Long.toString(rowId) }, null, null);
		// Only an existing birthday that is switched on is sent; otherwise its scheduler row is
		// deleted and nothing goes out.
		if (b.moveToFirst() && b.getInt(6) == 1) {
			long now = System.currentTimeMillis();
			boolean sent = send(b.getString(4), b.getString(5));
			// A one-off history row at the send time, marked Sent or Failed (failed count 1),
			// records the send without being picked up again.
			db.insertScheduler(0, now, Util.getDateTimeString(this, now, false), b.getString(4), b.getString(2), b.getString(5),
					sent ? MyDatabase.STATUS_SENT : MyDatabase.STATUS_FAILED, 0, 0, sent ? 0 : 1);
			// Reactivation deletes this Birthday row, inserts next year's and re-arms;
			// onStartCommand re-arms once more afterwards.
			BirthdayAdd.activateBirthday(this, rowId, BirthdayFragment.getBirthdayCalendar(b.getString(3), false),
					BirthdayFragment.getBirthdayCalendar(b.getString(3), true));
			notifySent(sent, b.getString(2));
		} else {
			db.deleteScheduler(c.getString(0));
		}
		b.close();
	}

	private void notifySent(boolean sent, String to) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The sent notification defaults to on when the preference was never set.
		if (!sp.getBoolean("pkey_schedule_sent_noti", true))
			return;
		// One shared id, so each send replaces the previous notification rather than adding
		// another.
		PendingIntent open = PendingIntent.getActivity(this, Consts.NOTI_SCHEDULE_SENT_SN,
				new Intent(this, ItemListActivity.class).putExtra("fragment_name", "schhis"), PendingIntent.FLAG_UPDATE_CURRENT);
		@SuppressWarnings("deprecation")
		Notification n = new Notification.Builder(this).setSmallIcon(R.drawable.ic_menu_send)
				.setContentTitle(getString(R.string.TEXT_SCHEDULE_SMS))
				.setContentText(getString(sent ? R.string.TEXT_SENT : R.string.TEXT_FAILED) + " " + to)
				.setContentIntent(open).setAutoCancel(true).build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(Consts.NOTI_SCHEDULE_SENT_SN, n);
	}
}
