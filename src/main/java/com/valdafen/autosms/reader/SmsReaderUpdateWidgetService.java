/*
 * Toggles the stored SMS auto-reading preference and redraws the reader app widget, then stops
 * itself. A start whose CALL_FROM extra is anything but FROM_ACTIVITY flips the preference. A
 * start from the reader screen passes FROM_ACTIVITY because that screen has already saved the new
 * value, so it only redraws. The widget id comes in the "appWdgId" extra and is handed to
 * SmsReaderWidget.updateWidget.
 */
package com.valdafen.autosms.reader;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;

/**
 * Service for toggle auto reading from app widget.
 */
public class SmsReaderUpdateWidgetService extends Service {
	private SharedPreferences sp;
	
	/**
	 * Extra key whose value is FROM_ACTIVITY or FROM_WIDGET; when the extra is absent it reads as
	 * 0, which takes the toggling path.
	 */
	public static final String CALL_FROM = "call_from";
	
	public static int FROM_ACTIVITY = 1;
	public static int FROM_WIDGET = 2;
	
	@Override
	public IBinder onBind(Intent intent) {		
		// Only started, never bound, so no binder is offered.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Set preference language for the application context.
		Util.setLocale(getBaseContext());
		
		Context context = getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
       	// Defaults used when the intent carries no extras: caller 0, which toggles, and an invalid
       	// widget id.
       	int nCallFrom = 0;
       	int nAppWdgId = AppWidgetManager.INVALID_APPWIDGET_ID;
       	
		Bundle extras = intent.getExtras();
		if(extras!=null) {
			nCallFrom = extras.getInt(CALL_FROM);
			nAppWdgId = extras.getInt("appWdgId");
		}	
		Log.v("SmsReaderUpdateService", "Id " + nAppWdgId);
		sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		boolean bAutoReading = sp.getBoolean(getString(R.string.PKEY_AUTO_READING), false);
		// Any caller but FROM_ACTIVITY inverts the stored value: false becomes true and true
		// becomes false.
		if(nCallFrom != FROM_ACTIVITY) {
			if(! bAutoReading) {
				bAutoReading = true;
			} else {
				bAutoReading = false;
			}
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(getString(R.string.PKEY_AUTO_READING), bAutoReading);
			// commit writes synchronously, so the new value is stored before the widget is redrawn
			// below.
			editor.commit();	
		}
		
		SmsReaderWidget.updateWidget(context, appWidgetManager, nAppWdgId);			
		// One update per start; START_NOT_STICKY keeps the system from restarting it with a null
		// intent after a kill.
		stopSelf();
		
		return START_NOT_STICKY;
	}
}
