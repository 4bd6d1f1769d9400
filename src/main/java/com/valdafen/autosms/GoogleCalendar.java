/*
 * Writes the device's calendars and calendar events to the log and returns nothing. Each method
 * chooses the provider by API level. Below Froyo it uses the "calendar" authority, below Ice Cream
 * Sandwich the "com.android.calendar" authority, and from then on CalendarContract. Column names
 * differ between these, so the calendar query asks for "displayName"/"selected" on the older
 * providers and "calendar_displayName"/"visible" on CalendarContract.
 */
package com.valdafen.autosms;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

public class GoogleCalendar{

	/**
	 * Used only to reach its ContentResolver.
	 */
	Context ct;

	public GoogleCalendar(Context context) {
		ct = context;
	}

	
	public void onDestroy() {		
	}

	public void printCalendarsName() {
		Cursor cursor;
		ContentResolver contentResolver = ct.getContentResolver();

		// Fetch a list of all calendars sync'd with the device and their
		// display names
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
			cursor = contentResolver.query(
					Uri.parse("content://calendar/calendars"), (new String[] {
							"_id", "displayName", "selected" }), null, null,
					null);
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			cursor = contentResolver.query(Uri.parse("content://com.android.calendar/calendars"),
							(new String[] { "_id", "displayName", "selected" }),
							null, null, null);
		else
			cursor = contentResolver.query(android.provider.CalendarContract.Calendars.CONTENT_URI,
							(new String[] { "_id", "calendar_displayName", "visible" }),
							null, null, null);
		// query() returns null when there is no calendar provider.
		if (cursor == null)
			return;
		Log.v("Calendar Count ", cursor.getCount() + " ");
		
		while (cursor.moveToNext()) {
			String _id = cursor.getString(0);
			String displayName = cursor.getString(1);
			// The flag column is read as text, and any value other than "0" counts as selected.
			Boolean selected = !cursor.getString(2).equals("0");

			Log.v("Calendar ", "Id: " + _id + " Display Name: " + displayName	+ " Selected: " + selected);
			
		}
		cursor.close();
	}

	public void printEvents() {
		Cursor cursor;
		ContentResolver contentResolver = ct.getContentResolver();
		Uri uri;
		
		// Makes the same choice as printCalendarsName, checking from the newest API level down.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			uri = android.provider.CalendarContract.Events.CONTENT_URI;
			Log.v("BuildSDK","ICE_CREAM");
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			uri = Uri.parse("content://calendar/events");
			Log.v("BuildSDK","ECLAIR");
		} else {
			uri = Uri.parse("content://com.android.calendar/events");
			Log.v("BuildSDK","FROYO");
		}
		
		// A null projection returns every column, so the column names are logged first to show
		// their order.
		cursor = contentResolver.query(uri, null, null, null, null);
		
		// debug
		for (int i = 0; i < cursor.getColumnCount();i++) 
			Log.v("Col " + i,cursor.getColumnName(i));
		
		// Fetch a list of all events
		while (cursor.moveToNext()) {
			StringBuilder str = new StringBuilder();
			for (int i = 0; i < cursor.getColumnCount();i++) {				
				str.append(i + " " + cursor.getString(i));				
			}
			Log.v("Row ",str.toString());
			
			Calendar cal = Calendar.getInstance();
			// The title and time columns are looked up by name because every column was requested.
			String title = cursor.getString(cursor.getColumnIndex("title"));
			
			
			// dtstart and dtend are epoch milliseconds, turned into Date strings in the default
			// time zone.
			cal.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("dtstart")));			
			String dateStart = "Start:" + cal.getTime().toString();
			
			cal.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("dtend")));			
			String dateEnd = "End:" + cal.getTime().toString();;
			
			Log.v("Row ",title + dateStart + dateEnd);

		}
		cursor.close();

		// On Ice Cream Sandwich and later, a second pass over the same URI logs each row's values
		// joined with no separators or indices.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			uri = android.provider.CalendarContract.Events.CONTENT_URI;
			cursor = contentResolver.query(uri, null, null, null, null);
			
			// debug
			for (int i = 0; i < cursor.getColumnCount();i++) 
				Log.v("Col " + i,cursor.getColumnName(i));
			
			// Fetch a list of all events
			while (cursor.moveToNext()) {
				StringBuilder str = new StringBuilder();
				for (int i = 0; i < cursor.getColumnCount();i++) {				
					str.append(cursor.getString(i));				
				}
				Log.v("Row ",str.toString());
			}
			cursor.close();	
		}
		
	}

}
