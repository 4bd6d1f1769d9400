package com.valdafen.autosms;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The phone around the app under test: incoming SMS and calls as the system broadcasts them,
 * alarms that go off, services that the app starts, and the SMS it sends.
 */
public class TestPhone {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A phone that has SMS, as the app's phones do. */
	public static void withSms() {
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
		// the SIM that SmsManager sends with: the first one
		setSim(1);
	}

	/** A phone whose SMS can't go out: there is no SIM to send with. */
	public static void withoutSms() {
		setSim(Integer.MAX_VALUE);
	}

	/**
	 * Points the default SmsManager at a subscription through its private field, then clears the
	 * last send so lastSent sees only later ones. A missing field fails the test rather than
	 * sending with another SIM.
	 */
	private static void setSim(int subscriptionId) {
		try {
			Field subId = SmsManager.class.getDeclaredField("mSubId");
			subId.setAccessible(true);
			subId.setInt(SmsManager.getDefault(), subscriptionId);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
	}

	/** An SMS_RECEIVED broadcast of one SMS-DELIVER PDU (UCS-2 text). */
	public static Intent smsReceived(String from, String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0); // no SMSC
		pdu.write(0x04); // SMS-DELIVER
		// The address length counts digits, not bytes: "5551234" gives 7.
		pdu.write(from.length());
		// Type of address: unknown numbering type, ISDN plan.
		pdu.write(0x81);
		// Digits go in swapped pairs, and an odd count is padded with F: "5551234" becomes 55 15
		// 32 F4. Anything but hex digits throws NumberFormatException.
		String digits = from.length() % 2 == 1 ? from + "F" : from;
		for (int i = 0; i < digits.length(); i += 2)
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		pdu.write(0); // PID
		pdu.write(0x08); // UCS-2
		// Seven semi-octet fields run from year to time zone; each 0x10 reads back as 01, which is
		// valid in every field.
		for (int i = 0; i < 7; i++)
			pdu.write(0x10); // time stamp
		byte[] text = body.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
		// For UCS-2 the length is in bytes, two per character: "Hi" gives 4. One PDU holds at most
		// 140 bytes, which is 70 characters.
		pdu.write(text.length);
		pdu.write(text, 0, text.length);
		// "3gpp" makes the PDU parse as GSM rather than CDMA.
		return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu.toByteArray() })
				.putExtra("format", "3gpp");
	}

	public static void receiveSms(String from, String body) {
		app().sendBroadcast(smsReceived(from, body));
		// The receiver may hand the work to a service, so the reply goes out only once started
		// services run.
		runStartedServices();
	}

	public static void missedCall(String from) {
		// Ringing then idle, with no off-hook between them, is what makes the call missed.
		callState(TelephonyManager.EXTRA_STATE_RINGING, from);
		callState(TelephonyManager.EXTRA_STATE_IDLE, null);
	}

	public static void callState(String state, String number) {
		app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		runStartedServices();
	}

	/** The number of rows in a table of the app's database. */
	public static int rows(String table) {
		MyDatabase db = new MyDatabase(app());
		int n = db.getRowCount(table);
		db.close();
		return n;
	}

	/** An SMS inbox that holds these messages, each a number then its text, received now. */
	public static void inbox(String... numberAndText) {
		List<Map<String, Object>> rows = new ArrayList<>();
		// Arguments come in pairs: an odd count throws ArrayIndexOutOfBoundsException, and Map.of
		// rejects a null number or text. Ids run from 1.
		for (int i = 0; i < numberAndText.length; i += 2)
			rows.add(Map.of("_id", i + 1, "address", numberAndText[i], "body", numberAndText[i + 1], "date",
					System.currentTimeMillis(), "read", 0, "person", 0, "status", -1));
		// Replaces any rows an earlier call put under this authority.
		Rows.byAuthority.put("sms", rows);
		Robolectric.setupContentProvider(Rows.class, "sms");
	}

	/** An MMS inbox with this one MMS, received a second from now: its id, sender and text. */
	public static void mms(long id, String from, String text) {
		// MMS dates are in seconds and SMS dates in milliseconds; the extra second puts this MMS
		// after anything received now.
		Rows.byAuthority.put("mms", List.of(Map.of("_id", id, "date", System.currentTimeMillis() / 1000 + 1, "read", 0,
				"address", from, "text", text)));
		Robolectric.setupContentProvider(Rows.class, "mms");
	}

	/** A contacts list with this one contact, its mobile number and photo. */
	public static void contact(long id, String name, String number) {
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
		Rows.byAuthority.put(ContactsContract.AUTHORITY, List.of(Map.of("_id", id, "contact_id", id, "display_name", name,
				"data1", number, "data2", 2, "data15", photo.toByteArray())));
		Robolectric.setupContentProvider(Rows.class, ContactsContract.AUTHORITY);
	}

	/** A contacts list with this one contact, its mobile number, in a contact group of that name. */
	public static void contactInGroup(long id, String name, String number, String group) {
		// The contact and the group share one authority. A query gets only the rows that have
		// every column it asks for, so a contact query sees the contact and a group query sees the
		// group.
		Rows.byAuthority.put(ContactsContract.AUTHORITY, List.of(
				Map.of("_id", id, "contact_id", id, "raw_contact_id", id, "display_name", name, "data1", number, "data2", 2),
				Map.of("_id", 1, "title", group, "system_id", "", "group_visible", 1, "summ_count", 1, "notes", "")));
		Robolectric.setupContentProvider(Rows.class, ContactsContract.AUTHORITY);
	}

	/** A content provider that answers every query with the rows given for its authority. */
	public static class Rows extends ContentProvider {
		static final Map<String, List<Map<String, Object>>> byAuthority = new HashMap<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Selection, arguments and sort order are ignored. Querying an authority that was
			// never given rows throws NullPointerException.
			List<Map<String, Object>> rows = byAuthority.get(uri.getAuthority());
			// With no projection, the first row's keys become the columns, in Map.of's unspecified
			// order; an empty row list then throws.
			String[] columns = projection != null ? projection : rows.get(0).keySet().toArray(new String[0]);
			MatrixCursor c = new MatrixCursor(columns);
			for (Map<String, Object> row : rows) {
				// a row answers only for the columns it has
				if (!row.keySet().containsAll(Arrays.asList(columns)))
					continue;
				Object[] values = new Object[columns.length];
				for (int i = 0; i < columns.length; i++)
					values[i] = row.get(columns[i]);
				c.addRow(values);
			}
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Lets every alarm that is due by now go off. */
	public static void fireDueAlarms() throws Exception {
		fireAlarmsWithin(0);
	}

	/** Lets every alarm that is due within that time go off. */
	public static void fireAlarmsWithin(long millis) throws Exception {
		ShadowAlarmManager am = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms())
			// each once, unless one fired before it has taken it off
			if (a.triggerAtTime <= System.currentTimeMillis() + millis && am.getScheduledAlarms().contains(a)) {
				am.fireAlarm(a);
				ShadowLooper.idleMainLooper();
			}
		runStartedServices();
	}

	/** Runs each service that the app has started, as the system would. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() {
		ShadowLooper.idleMainLooper();
		Intent i;
		// Loops until the queue is empty, so services started by a service run too. Each service
		// gets create and one start command with start id 1, and is never destroyed. An intent
		// without a component throws NullPointerException.
		while ((i = shadowOf(app()).getNextStartedService()) != null) {
			try {
				Class<? extends Service> c = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
				Robolectric.buildService(c, i).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			ShadowLooper.idleMainLooper();
		}
	}


	/**
	 * Returns the last multipart send as "number: text" with its parts joined, or null when
	 * nothing was sent since the last read. Reading it clears it, so each send is seen once.
	 */
	public static String lastSent() {
		org.robolectric.shadows.ShadowSmsManager.TextMultipartParams p = shadowOf(SmsManager.getDefault())
				.getLastSentMultipartTextMessageParams();
		if (p == null)
			return null;
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
		return p.getDestinationAddress() + ": " + String.join("", p.getParts());
	}
}
