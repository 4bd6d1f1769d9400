/*
 * Draws the auto-reading widget from the shared preference. It shows a play icon when auto reading
 * is on and a pause icon when it is off, and a tap starts SmsReaderUpdateWidgetService with that
 * widget's id. Each redraw also syncs the reader notification through
 * SmsReaderSettingPref.showNotification, so the widget and the notification follow the same two
 * preferences.
 */
package com.valdafen.autosms.reader;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.valdafen.autosms.R;

/**
 * The home-screen switch of auto reading: it shows whether new SMS are read aloud, and a tap
 * switches it through SmsReaderUpdateWidgetService.
 */
public class SmsReaderWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The system passes the ids to refresh; each is drawn on its own.
		for (int id : appWidgetIds)
			updateWidget(context, appWidgetManager, id);
	}

	/**
	 * Redraws the widget; id 0 redraws every widget of this kind.
	 */
	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// Each recursive call gets a real widget id, so recursion stops after one level; with
			// no widgets placed, the loop does nothing.
			for (int id : appWidgetManager.getAppWidgetIds(new ComponentName(context, SmsReaderWidget.class)))
				updateWidget(context, appWidgetManager, id);
			return;
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean on = sp.getBoolean(context.getString(R.string.PKEY_AUTO_READING), false);
		SmsReaderSettingPref.showNotification(context, on && sp.getBoolean(context.getString(R.string.PKEY_SHOW_READER_NOTI), false));
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_reader_layout);
		views.setImageViewResource(R.id.imgWidgetState, on ? R.drawable.ic_media_play : R.drawable.ic_media_pause);
		Intent tap = new Intent(context, SmsReaderUpdateWidgetService.class)
				.putExtra(SmsReaderUpdateWidgetService.CALL_FROM, SmsReaderUpdateWidgetService.FROM_WIDGET).putExtra("appWdgId", appWidgetId);
		// The request code is the widget id, so each widget keeps its own PendingIntent; with one
		// shared code, FLAG_UPDATE_CURRENT would overwrite the appWdgId extra and every widget's
		// tap would report the last id drawn.
		views.setOnClickPendingIntent(R.id.imgWidgetState, PendingIntent.getService(context, appWidgetId, tap, PendingIntent.FLAG_UPDATE_CURRENT));
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}
}
