package com.valdafen.autosms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.valdafen.autosms.autoreply.AutoReplyService;
import com.valdafen.autosms.forwarder.SmsForwarder;

/**
 * Receives each incoming SMS, joins its parts, forwards it, and hands it on to the running
 * auto-reply.
 */
public class SmsReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (parts == null || parts.length == 0)
			return;
		StringBuilder body = new StringBuilder();
		for (SmsMessage part : parts)
			body.append(part.getMessageBody());
		String number = parts[0].getOriginatingAddress();
		SmsForwarder.forward(context, number, body.toString());
		context.startService(new Intent(AutoReplyService.ACTION_SMS, null, context, AutoReplyService.class)
				.putExtra("number", number).putExtra("body", body.toString()));
	}
}
