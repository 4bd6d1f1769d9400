package com.valdafen.autosms.autoreply;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the start and stop alarms of the auto-reply profiles and hands them to AutoReplyService.
 */
public class AutoReplyAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The copy keeps the alarm's action and extras, such as profile_id; only its target
		// becomes the service.
		context.startService(new Intent(intent).setClass(context, AutoReplyService.class));
	}
}
