/*
 * Starts AfterBootService for any broadcast received, without reading the intent, so profile and
 * schedule alarms are armed again.
 */
package com.valdafen.autosms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts AfterBootService once the phone has booted.
 */
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, AfterBootService.class));
	}
}
