/*
 * Shows the reader's preference screen and reacts to its changes while the screen is alive. A
 * change of the auto-reading key or the reader-notification key shows or removes the ongoing
 * notification, which appears only when both are on. A change of auto reading also starts
 * SmsReaderUpdateWidgetService, marked as called from the activity. showNotification is static so
 * widget code can call it with any context, and it always posts or cancels under the single id
 * Consts.NOTI_READER_SN, so a new post replaces the earlier one.
 */
package com.valdafen.autosms.reader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.valdafen.autosms.Consts;
import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;
import com.valdafen.autosms.main.ItemListActivity;

/**
 * The reader's settings: auto reading, caller announce, the words around the sender, the volume
 * and the notification.
 */
public class SmsReaderSettingPref extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.onActivityCreateSetTheme(this);
		Util.setLocale(getBaseContext());
		addPreferencesFromResource(R.xml.reader_pref);
		// Pairs with the unregister in onDestroy; without that, a finished activity would go on
		// receiving preference changes.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// Both keys feed one notification, so a change to either reads both current values: auto
		// reading true with the notification flag false gives false, and the notification is
		// cancelled.
		if (key.equals(getString(R.string.PKEY_AUTO_READING)) || key.equals(getString(R.string.PKEY_SHOW_READER_NOTI)))
			showNotification(this, sp.getBoolean(getString(R.string.PKEY_AUTO_READING), false)
					&& sp.getBoolean(getString(R.string.PKEY_SHOW_READER_NOTI), false));
		// Only auto reading changes the widget's state, so only that key starts the widget
		// service.
		if (key.equals(getString(R.string.PKEY_AUTO_READING)))
			startService(new Intent(this, SmsReaderUpdateWidgetService.class).putExtra(SmsReaderUpdateWidgetService.CALL_FROM,
					SmsReaderUpdateWidgetService.FROM_ACTIVITY));
	}

	/**
	 * Shows, or takes away, the ongoing notification that SMS are read aloud; a tap opens the
	 * reader.
	 */
	public static void showNotification(Context context, boolean bShow) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling an id with no notification has no effect, so turning off can be repeated.
		if (!bShow) {
			nm.cancel(Consts.NOTI_READER_SN);
			return;
		}
		// The request code equals the notification id, and FLAG_UPDATE_CURRENT refreshes the
		// extras of an earlier PendingIntent with that code; "rdr" is passed to ItemListActivity
		// as fragment_name.
		PendingIntent open = PendingIntent.getActivity(context, Consts.NOTI_READER_SN,
				new Intent(context, ItemListActivity.class).putExtra("fragment_name", "rdr"), PendingIntent.FLAG_UPDATE_CURRENT);
		@SuppressWarnings("deprecation")
		Notification n = new Notification.Builder(context).setSmallIcon(R.drawable.ic_media_play)
				.setContentTitle(context.getString(R.string.TEXT_SMS_AUTO_READING_ENABLED))
				.setContentIntent(open).setOngoing(true).build();
		// Ongoing, so the user cannot swipe it away; it stays until cancelled, as the false branch
		// above does.
		nm.notify(Consts.NOTI_READER_SN, n);
	}
}
