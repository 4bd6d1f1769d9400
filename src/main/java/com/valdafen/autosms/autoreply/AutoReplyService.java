package com.valdafen.autosms.autoreply;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;

import com.valdafen.autosms.Consts;
import com.valdafen.autosms.MyDatabase;
import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;
import com.valdafen.autosms.autoreply.fragment.ProfilePrefFragment;
import com.valdafen.autosms.instant.InstantMessage;

/**
 * Runs while an auto-reply profile is on: it replies to each incoming SMS and missed call that the
 * running profile's pref row (data1..data30) allows, logs the reply in the history and keeps the
 * sent count in the notification. The alarm receiver starts and stops it; the SMS and phone-state
 * receivers hand it each message and call.
 */
public class AutoReplyService extends Service {

	public static final String ACTION_START = "com.valdafen.autosms.autoreply.START_BG_SERVICE";
	public static final String ACTION_STOP = "com.valdafen.autosms.autoreply.STOP_BG_SERVICE";
	public static final String ACTION_SMS = "com.valdafen.autosms.autoreply.SMS";
	public static final String ACTION_RINGING = "com.valdafen.autosms.autoreply.RINGING";
	public static final String ACTION_MISSED_CALL = "com.valdafen.autosms.autoreply.MISSED_CALL";
	public static final String ACTION_CALL_ENDED = "com.valdafen.autosms.autoreply.CALL_ENDED";

	/**
	 * Both the request code and the id of the quick-reply notification; with one id, each new
	 * quick reply replaces the last.
	 */
	private static final int NOTI_QUICK_REPLY_SN = 7;

	/**
	 * Created with the service on the main thread, so delayed replies run there.
	 */
	private final Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is null when the system restarts the sticky service; nothing is done then.
		String action = intent == null ? null : intent.getAction();
		// -1 when absent; only the stop action reads it.
		long profileId = intent == null ? -1 : intent.getLongExtra("profile_id", -1);
		if (ACTION_START.equals(action)) {
			onProfileStart();
		} else if (ACTION_STOP.equals(action)) {
			onProfileStop(profileId);
		} else if (ACTION_SMS.equals(action)) {
			reply(intent.getStringExtra("number"), intent.getStringExtra("body"), false);
		} else if (ACTION_MISSED_CALL.equals(action) || ACTION_CALL_ENDED.equals(action)) {
			// a caller excluded from silent mode rang aloud; the phone goes silent again
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Consts.PKEY_RINGER_MODE_SET, false))
				((AudioManager) getSystemService(AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
			if (ACTION_MISSED_CALL.equals(action))
				reply(intent.getStringExtra("number"), null, true);
		} else if (ACTION_RINGING.equals(action)) {
			onRinging(intent.getStringExtra("number"));
		}
		// Sticky, so the service comes back after being killed while a profile runs.
		return START_STICKY;
	}

	/**
	 * The running profile: the one switched on last among those whose time has come, or -1.
	 */
	public static long getRunningProfileId(Context context) {
		MyDatabase db = new MyDatabase(context);
		String now = Long.toString(System.currentTimeMillis());
		// Of the profiles that are on and have started, one with no end (-1) or an end still ahead
		// qualifies, and the highest seq_no wins. At now 1000, end 1000 no longer runs but end -1
		// does.
		Cursor c = db.queryProfile("status = ? AND start <= ? AND (end = -1 OR end > ?)",
				new String[] { Integer.toString(MyDatabase.PROFILE_STATUS_ON), now, now }, null, "seq_no DESC");
		long id = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		db.close();
		return id;
	}

	/**
	 * The profile's pref row as data[1..30], or null.
	 */
	public static String[] getPref(Context context, long profileId) {
		MyDatabase db = new MyDatabase(context);
		Cursor c = db.queryPref("_id = ?", new String[] { Long.toString(profileId) }, null, null);
		String[] data = null;
		if (c.moveToFirst()) {
			// Index 0 stays unused so that data[i] is column i; a null column reads as "", so
			// data[1..30] is never null.
			data = new String[31];
			for (int i = 1; i <= 30; i++)
				data[i] = c.isNull(i) ? "" : c.getString(i);
		}
		c.close();
		db.close();
		return data;
	}

	/**
	 * The running profile's pref row, or null when no profile runs.
	 */
	public static String[] getRunningPref(Context context) {
		long id = getRunningProfileId(context);
		return id == -1 ? null : getPref(context, id);
	}

	private void onProfileStart() {
		long id = getRunningProfileId(this);
		String[] data = id == -1 ? null : getPref(this, id);
		if (data == null)
			return;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		MyDatabase db = new MyDatabase(this);
		String name = db.getProfileName(id);
		db.close();
		// Autoreply_7 marks that a profile runs; Autoreply_9 follows data13, the notification
		// switch used below.
		SharedPreferences.Editor ed = sp.edit().putString("RunningProfileName", name).putBoolean("Autoreply_7", true)
				.putBoolean("Autoreply_9", Boolean.parseBoolean(data[13]));
		// Read before the commit, so the count resets only when no profile ran before; a profile
		// taking over from another keeps counting.
		if (!sp.getBoolean("Autoreply_7", false))
			ed.putInt(getString(R.string.PKEY_SECT_CNT), 0);
		ed.commit();
		// data18 asks for silent mode.
		setSilent(sp, Boolean.parseBoolean(data[18]));
		if (Boolean.parseBoolean(data[13]))
			notifyMessageSentCount(this, true, sp.getInt(getString(R.string.PKEY_SECT_CNT), 0));
		ProfilePrefFragment.showToastAutoReplyStartTime(this, name);
	}

	/**
	 * A stop alarm: a repeating profile moves on to its next time, any other goes off; the service
	 * then goes on for another running profile or ends.
	 */
	private void onProfileStop(long profileId) {
		MyDatabase db = new MyDatabase(this);
		Cursor c = db.queryProfile("_id = ? AND status = ?",
				new String[] { Long.toString(profileId), Integer.toString(MyDatabase.PROFILE_STATUS_ON) }, null, null);
		// Acts only if the profile is still on and its column 5 time is set (not -1) and has
		// passed; otherwise an old alarm changes nothing.
		boolean stillOn = c.moveToFirst() && c.getLong(5) != -1 && c.getLong(5) <= System.currentTimeMillis();
		c.close();
		if (stillOn) {
			String[] data = getPref(this, profileId);
			// 999 is the repeating kind: its next start and stop are worked out, stored and armed.
			if (data != null && "999".equals(data[5])) {
				long[] next = ProfilePrefFragment.getStartStopTime(this, profileId);
				db.updateProfileStartStopTime(profileId, next);
				ProfilePrefFragment.setStartAlarm(this, profileId, next[0]);
				ProfilePrefFragment.setStopAlarm(this, profileId, next[1]);
			} else {
				db.updateProfileStatus(profileId, MyDatabase.PROFILE_STATUS_OFF);
				db.updateProfileStartStopTime(profileId, new long[] { 0, 0 });
			}
			Util.WidgetProfileUpdate(this, profileId, WidgetProfileUpdateService.FROM_WIDGET);
		}
		db.close();
		// Another profile may still be running, and it takes over the name, notification and
		// silent mode.
		if (getRunningProfileId(this) != -1) {
			onProfileStart();
			return;
		}
		// Only when no profile runs is the flag cleared, the notification removed and the ringer
		// put back.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.edit().putBoolean("Autoreply_7", false).commit();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(Consts.NOTI_AUTO_REPLY_SN);
		setSilent(sp, false);
		stopSelf();
	}

	/**
	 * Silences the ringer, keeping its mode to put back; off puts it back.
	 */
	private void setSilent(SharedPreferences sp, boolean silent) {
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		boolean set = sp.getBoolean(Consts.PKEY_RINGER_MODE_SET, false);
		// The mode is kept only on the first silencing; a second call would otherwise keep silent
		// as the mode to put back.
		if (silent && !set) {
			sp.edit().putInt(Consts.PKEY_CUR_RINGER_MODE, am.getRingerMode()).putBoolean(Consts.PKEY_RINGER_MODE_SET, true).commit();
			am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		} else if (!silent && set) {
			// Normal is used if no kept mode is found.
			am.setRingerMode(sp.getInt(Consts.PKEY_CUR_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL));
			sp.edit().putBoolean(Consts.PKEY_RINGER_MODE_SET, false).commit();
		}
	}

	/**
	 * Whether the number is in a list value: "All", "None", "Contacts Only", "ExcludeContacts", or
	 * a group's _id (its members).
	 */
	public static boolean isInList(Context context, String list, String number) {
		if (Consts.LIST_ENTRY_ALL.equals(list))
			return true;
		if (Consts.LIST_ENTRY_CONTACTS_ONLY.equals(list))
			return !getContactId_Name(context, number)[0].equals("-1");
		if (Consts.LIST_ENTRY_ALL_EXCLUDE_CONTACTS.equals(list))
			return getContactId_Name(context, number)[0].equals("-1");
		boolean found = false;
		// Any other value must be a group _id; "None" does not parse, so it matches nobody.
		try {
			Long.parseLong(list);
		} catch (Exception e) {
			return false;
		}
		MyDatabase db = new MyDatabase(context);
		Cursor c = db.queryGroupDetail("group_id = ?", new String[] { list }, null);
		// Stops at the first member that Util.isSameContact matches.
		while (!found && c.moveToNext())
			found = Util.isSameContact(c.getString(c.getColumnIndex("number")), number);
		c.close();
		db.close();
		return found;
	}

	/**
	 * Whether the comma-separated words hold one that the text contains (any case).
	 */
	static boolean containsKeyword(String keywords, String text) {
		// With keywords "late, call me", the text "Call me back" matches. Blank words are skipped,
		// so "" never matches, and neither does a null text.
		for (String k : keywords.split(","))
			if (k.trim().length() > 0 && text != null && text.toLowerCase().contains(k.trim().toLowerCase()))
				return true;
		return false;
	}

	static boolean isNumberInText(String numbers, String number) {
		// Pieces may be split by commas, semicolons or whitespace, as in "123, 456;789"; the empty
		// piece a leading separator gives is skipped.
		for (String n : numbers.split("[,;\\s]+"))
			if (n.length() > 0 && Util.isSameContact(n, number))
				return true;
		return false;
	}

	/**
	 * The profile's rules for a sender (body null for a call): the reply and no-reply lists, the
	 * keywords, the ignored numbers and reply-once.
	 */
	static boolean isReplyAllowed(Context context, String[] data, String number, String body) {
		// The sender must be in the reply list (data12) and not in the no-reply list (data28).
		if (!isInList(context, data[12], number) || isInList(context, data[28], number))
			return false;
		// Calls have no body, so the keyword rules touch only SMS: with words in data29 one must
		// appear, and any word of data30 blocks the reply.
		if (body != null && data[29].length() > 0 && !containsKeyword(data[29], body))
			return false;
		if (body != null && containsKeyword(data[30], body))
			return false;
		// data19 switches on the ignored numbers listed in data20.
		if (Boolean.parseBoolean(data[19]) && isNumberInText(data[20], number))
			return false;
		// Reply-once (data17): a sender already in replyOnce gets no second reply; send() adds
		// each sender it replies to.
		if (Boolean.parseBoolean(data[17])) {
			MyDatabase db = new MyDatabase(context);
			Cursor c = db.queryReplyOnce(null, null, null);
			boolean replied = false;
			while (!replied && c.moveToNext())
				replied = Util.isSameContact(c.getString(1), number);
			c.close();
			db.close();
			if (replied)
				return false;
		}
		return true;
	}

	private void reply(final String number, final String body, final boolean call) {
		final String[] data = number == null ? null : getRunningPref(this);
		// data2 switches replies to calls and data1 replies to SMS.
		if (data == null || !Boolean.parseBoolean(data[call ? 2 : 1]) || !isReplyAllowed(this, data, number, body))
			return;
		// data21 waits to see if the SMS gets read; data22 is the delay in ms, and 15000 is used
		// when it is not a number.
		if (!call && Boolean.parseBoolean(data[21])) {
			// no reply once the message has been read: look again after the delay
			long delay = 15000;
			try {
				delay = Long.parseLong(data[22]);
			} catch (Exception e) {
			}
			// The pref row is taken now, so the late send uses this profile's texts even if
			// another profile runs by then.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isRead(number, body))
						send(data, number, body, false);
				}
			}, delay);
		} else {
			send(data, number, body, call);
		}
	}

	private boolean isRead(String number, String body) {
		// The newest inbox row with that sender and exact body decides; none found counts as
		// unread, so the reply goes.
		Cursor c = getContentResolver().query(Uri.parse("content://sms/inbox"), new String[] { "read" },
				"address = ? AND body = ?", new String[] { number, body }, "date DESC");
		boolean read = c != null && c.moveToFirst() && c.getInt(0) == 1;
		if (c != null)
			c.close();
		return read;
	}

	/**
	 * The quick-reply link: a notification that opens the instant messages on the sender, with
	 * the SMS received.
	 */
	private void showQuickReply(String number, String body) {
		Intent open = new Intent(this, InstantMessage.class).putExtra("number", number).putExtra(InstantMessage.RECEIVED_MSG, body);
		@SuppressWarnings("deprecation")
		Notification n = new Notification.Builder(this).setSmallIcon(R.drawable.ic_stat_reply)
				.setContentTitle(getContactId_Name(this, number)[1]).setContentText(body).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this, NOTI_QUICK_REPLY_SN, open, PendingIntent.FLAG_UPDATE_CURRENT)).build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTI_QUICK_REPLY_SN, n);
	}

	private void send(String[] data, String number, String body, boolean call) {
		// With data15 calls get their own text (data4); otherwise data3 serves both.
		String msg = call && Boolean.parseBoolean(data[15]) ? data[4] : data[3];
		if (Boolean.parseBoolean(data[23]))
			msg += getLocationText();
		// Nothing is logged or counted when the send fails.
		if (!Util.sendSMS(this, msg, number, null, 0))
			return;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		MyDatabase db = new MyDatabase(this);
		// HISTORY_TABLE_NAME is a shared static: the insert goes to "history", then the name in
		// use elsewhere is put back.
		String shown = MyDatabase.HISTORY_TABLE_NAME;
		MyDatabase.HISTORY_TABLE_NAME = "history";
		db.insertHistory(0, getContactId_Name(this, number)[1], Long.toString(System.currentTimeMillis()));
		MyDatabase.HISTORY_TABLE_NAME = shown;
		if (Boolean.parseBoolean(data[17]))
			db.insertReplyOnce(number);
		db.close();
		// data14 also stores the reply in the system sent box; a failure there is ignored.
		if (Boolean.parseBoolean(data[14])) {
			ContentValues values = new ContentValues();
			values.put("address", number);
			values.put("body", msg);
			try {
				getContentResolver().insert(Uri.parse("content://sms/sent"), values);
			} catch (Exception e) {
			}
		}
		if (!call && Boolean.parseBoolean(data[16]))
			showQuickReply(number, body);
		// The count lives in preferences, so it outlasts a restart of the service.
		int count = sp.getInt(getString(R.string.PKEY_SECT_CNT), 0) + 1;
		sp.edit().putInt(getString(R.string.PKEY_SECT_CNT), count).commit();
		if (Boolean.parseBoolean(data[13]))
			notifyMessageSentCount(this, true, count);
	}

	private String getLocationText() {
		try {
			LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
			// Only last-known fixes are used, network before GPS; with neither, nothing is
			// appended.
			Location l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (l == null)
				l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (l != null)
				return " http://maps.google.com/maps?q=" + l.getLatitude() + "," + l.getLongitude();
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * A ringing call while the running profile is on: a caller in the silent-mode exclusions
	 * (data25) rings aloud; with hang-up (data26) a caller not in its exclusions (data27) is hung
	 * up on, and the call goes on as a missed call.
	 */
	@SuppressWarnings("deprecation")
	private void onRinging(String number) {
		String[] data = number == null ? null : getRunningPref(this);
		if (data == null)
			return;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Only a ringer that this service silenced is raised for an excluded caller; the
		// missed-call or call-ended action silences it again.
		if (sp.getBoolean(Consts.PKEY_RINGER_MODE_SET, false) && isNumberInText(data[25], number))
			((AudioManager) getSystemService(AUDIO_SERVICE)).setRingerMode(sp.getInt(Consts.PKEY_CUR_RINGER_MODE,
					AudioManager.RINGER_MODE_NORMAL));
		if (!Boolean.parseBoolean(data[26]) || isNumberInText(data[27], number))
			return;
		// A failure, such as a missing permission, is logged and the call goes on ringing.
		try {
			((TelecomManager) getSystemService(TELECOM_SERVICE)).endCall();
		} catch (Exception e) {
			Util.AutoLog("endCall " + e);
		}
	}

	/**
	 * {contact id, display name} of a number; {"-1", the number} when no contact has it.
	 */
	public static String[] getContactId_Name(Context ctx, String phoneNumber) {
		// With no match or any failure, the number stands as its own name.
		String[] ret = { "-1", phoneNumber };
		try {
			Cursor c = ctx.getContentResolver().query(
					Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)),
					new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
			if (c != null) {
				if (c.moveToFirst())
					ret = new String[] { c.getString(0), c.getString(1) };
				c.close();
			}
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Shows the running profile's notification with the number of replies sent; bAlert shows the
	 * ticker of a new reply.
	 */
	public static void notifyMessageSentCount(Context ctx, boolean bAlert, int count) {
		((NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE)).notify(Consts.NOTI_AUTO_REPLY_SN,
				Util.setNotificationLatestEventInfo(ctx, bAlert ? ctx.getString(R.string.NOTIFY_TEXT_SENT) + " " + count : null, count));
	}
}
