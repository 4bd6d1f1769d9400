package com.valdafen.autosms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.valdafen.autosms.autoreply.AutoReplyService;
import com.valdafen.autosms.forwarder.SmsForwarder;
import com.valdafen.autosms.reader.ReaderService;

/**
 * Receives each incoming SMS, joins its parts, forwards it, reads it aloud, and hands it on to
 * the running auto-reply; at each SMS or MMS push, the MMS that came in are forwarded too.
 */
public class SmsReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// This runs before the action check, so MMS are forwarded on every broadcast this receiver
		// gets, the MMS push included.
		SmsForwarder.forwardMms(context);
		if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction()))
			return;
		SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (parts == null || parts.length == 0)
			return;
		// A long SMS comes in several parts, and their bodies are joined in order.
		StringBuilder body = new StringBuilder();
		for (SmsMessage part : parts)
			body.append(part.getMessageBody());
		// The first part's address stands as the sender of the whole SMS.
		String number = parts[0].getOriginatingAddress();
		SmsForwarder.forward(context, number, body.toString());
		readAloud(context, number, body.toString());
		context.startService(new Intent(AutoReplyService.ACTION_SMS, null, context, AutoReplyService.class)
				.putExtra("number", number).putExtra("body", body.toString()));
	}

	/**
	 * While auto reading is on, or the running profile reads SMS, speaks who the SMS is from and
	 * what it says.
	 */
	private static void readAloud(Context context, String number, String body) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String[] data = AutoReplyService.getRunningPref(context);
		// Reads when auto reading is on or the running profile's data24 is true; otherwise it
		// stays quiet.
		if (!sp.getBoolean(context.getString(R.string.PKEY_AUTO_READING), false) && (data == null || !Boolean.parseBoolean(data[24])))
			return;
		// For example: the prefix, the sender's name (or the number when no contact has it), the
		// suffix, then the body, each spaced.
		String text = sp.getString(context.getString(R.string.PKEY_BEFORE_SENDER), context.getString(R.string.TEXT_YOU_HAVE_A_MESSAGE_FROM))
				+ " " + AutoReplyService.getContactId_Name(context, number)[1] + " "
				+ sp.getString(context.getString(R.string.PKEY_AFTER_SENDER), context.getString(R.string.TEXT_AND_THE_MESSAGE_READ)) + " " + body;
		context.startService(new Intent(context, ReaderService.class).putExtra("action", "sms").putExtra("text", text));
	}
}
