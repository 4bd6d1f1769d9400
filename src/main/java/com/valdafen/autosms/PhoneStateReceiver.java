package com.valdafen.autosms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.valdafen.autosms.autoreply.AutoReplyService;
import com.valdafen.autosms.reader.ReaderService;

/**
 * Follows the call state, keeping it in "prev_call_state": a ringing call is handed to the
 * running auto-reply (and its caller announced when asked), and a call that stops ringing
 * without being answered is a missed call.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		// A broadcast without a state is ignored and leaves the stored state alone.
		if (state == null)
			return;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Idle by default, so the first broadcast after install is not taken for the end of a
		// call.
		String prev = sp.getString("prev_call_state", TelephonyManager.EXTRA_STATE_IDLE);
		String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		SharedPreferences.Editor ed = sp.edit().putString("prev_call_state", state);
		// A ringing broadcast without a number is not handed on, but its state is still stored.
		if (state.equals(TelephonyManager.EXTRA_STATE_RINGING) && number != null) {
			ed.putString("last_call_number", number);
			handOn(context, AutoReplyService.ACTION_RINGING, number);
			if (sp.getBoolean(context.getString(R.string.PKEY_CALLER_ANNOUNCE), false))
				context.startService(new Intent(context, ReaderService.class).putExtra("action", "caller")
						.putExtra("text", AutoReplyService.getContactId_Name(context, number)[1]));
		} else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE) && !prev.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
			// Ringing straight to idle means nobody answered, so it is a missed call; otherwise
			// the call ended. The number is the one kept while it rang.
			handOn(context, prev.equals(TelephonyManager.EXTRA_STATE_RINGING) ? AutoReplyService.ACTION_MISSED_CALL
					: AutoReplyService.ACTION_CALL_ENDED, sp.getString("last_call_number", null));
		}
		// the caller's name is spoken only while it rings
		if (!state.equals(TelephonyManager.EXTRA_STATE_RINGING) && ReaderService.sAction.equals("caller"))
			context.stopService(new Intent(context, ReaderService.class));
		// Committed last, after the old state has been read above.
		ed.commit();
	}

	private static void handOn(Context context, String action, String number) {
		if (number != null)
			context.startService(new Intent(action, null, context, AutoReplyService.class).putExtra("number", number));
	}
}
