package com.valdafen.autosms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.valdafen.autosms.autoreply.AutoReplyService;

/**
 * Follows the call state, keeping it in "prev_call_state": a ringing call is handed to the
 * running auto-reply, and a call that stops ringing without being answered is a missed call.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		if (state == null)
			return;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String prev = sp.getString("prev_call_state", TelephonyManager.EXTRA_STATE_IDLE);
		String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		SharedPreferences.Editor ed = sp.edit().putString("prev_call_state", state);
		if (state.equals(TelephonyManager.EXTRA_STATE_RINGING) && number != null) {
			ed.putString("last_call_number", number);
			handOn(context, AutoReplyService.ACTION_RINGING, number);
		} else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE) && prev.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
			handOn(context, AutoReplyService.ACTION_MISSED_CALL, sp.getString("last_call_number", null));
		}
		ed.commit();
	}

	private static void handOn(Context context, String action, String number) {
		if (number != null)
			context.startService(new Intent(action, null, context, AutoReplyService.class).putExtra("number", number));
	}
}
