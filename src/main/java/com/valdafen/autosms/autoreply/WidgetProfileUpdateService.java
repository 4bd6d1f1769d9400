/*
 * Runs once per start: on API 26 and up it enters the foreground first, then reads one profile row
 * by widget id, pushes that row's texts into the widget, closes the cursor and database, and stops
 * itself. A missing intent, a missing id or an id that no profile row holds leaves the widget as
 * it was, but the service still stops.
 */
package com.valdafen.autosms.autoreply;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.valdafen.autosms.AutoSmsUtil;
import com.valdafen.autosms.MyDatabase;
import com.valdafen.autosms.R;

/**
 * Redraws the widget bound to a profile (extra "appWdgId") with the profile's name and state.
 */
public class WidgetProfileUpdateService extends Service {

	public static final String CALL_FROM = "call_from";

	public static final int FROM_ACTIVITY = 1;
	public static final int FROM_WIDGET = 2;

	/**
	 * Id of the foreground notification; startForeground does not accept 0 as an id.
	 */
	private static final int NOTI_WIDGET_SN = 6;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Context context = getApplicationContext();
		// AutoSmsUtil.startWidgetUpdate starts this as a foreground service from API 26.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			AutoSmsUtil.createNotificationChannel(context, "FOREGROUNDSERVICE", getString(R.string.app_name));
			startForeground(NOTI_WIDGET_SN, AutoSmsUtil.buildForegroundNotification(context));
		}
		// A null intent counts as having no widget id, so nothing is drawn.
		int appWdgId = intent == null ? AppWidgetManager.INVALID_APPWIDGET_ID
				: intent.getIntExtra("appWdgId", AppWidgetManager.INVALID_APPWIDGET_ID);
		if (appWdgId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			MyDatabase db = new MyDatabase(context);
			Cursor c = db.queryProfile("appWdgId = ?", new String[] { String.valueOf(appWdgId) }, null, null);
			if (c != null && c.moveToFirst()) {
				RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_profile_layout);
				// Column 1 of the row is shown as the name and column 2 is read as the status.
				views.setTextViewText(R.id.tvWidgetName, c.getString(1));
				// Any status other than PROFILE_STATUS_ON shows as OFF.
				views.setTextViewText(R.id.tvWidgetState, c.getInt(2) == MyDatabase.PROFILE_STATUS_ON ? "ON" : "OFF");
				AppWidgetManager.getInstance(context).updateAppWidget(appWdgId, views);
			}
			if (c != null)
				c.close();
			db.close();
		}
		// Stops after the one redraw on every path; START_NOT_STICKY keeps the system from
		// restarting the service once it has been killed.
		stopSelf();
		return START_NOT_STICKY;
	}
}
