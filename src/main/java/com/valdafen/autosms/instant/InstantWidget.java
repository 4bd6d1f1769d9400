/*
 * Draws each instant widget from the instant contact row whose wdg_id equals the widget's id: the
 * row's name goes on the label, and a tap opens the instant message screen for the row's contact
 * id. updateWidget is also called directly once a widget is bound. A widget with no matching row
 * shows the none text.
 */
package com.valdafen.autosms.instant;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViews;

import com.valdafen.autosms.MyDatabase;
import com.valdafen.autosms.R;

/**
 * A home-screen widget bound to an instant contact (instant_msg.wdg_id): it shows the contact,
 * and a tap opens the instant messages of that contact.
 */
public class InstantWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int id : appWidgetIds)
			updateWidget(context, appWidgetManager, id);
	}

	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		// Ids of 0 or below, which include INVALID_APPWIDGET_ID, return without touching the
		// widget.
		if (appWidgetId <= 0)
			return;
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_instant_layout);
		MyDatabase db = new MyDatabase(context);
		Cursor c = db.queryInstantContact("wdg_id = ?", new String[] { Integer.toString(appWidgetId) }, null, null);
		// Only the first matching row is used: column 2 is shown and column 1 is passed as
		// "contact_id".
		if (c.moveToFirst()) {
			views.setTextViewText(R.id.tvWidgetName, c.getString(2));
			Intent open = new Intent(context, InstantMessage.class).putExtra("contact_id", c.getLong(1));
			views.setOnClickPendingIntent(R.id.tvWidgetName,
					PendingIntent.getActivity(context, appWidgetId, open, PendingIntent.FLAG_UPDATE_CURRENT));
		} else {
			views.setTextViewText(R.id.tvWidgetName, context.getString(R.string.TEXT_NONE));
		}
		c.close();
		db.close();
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}
}
