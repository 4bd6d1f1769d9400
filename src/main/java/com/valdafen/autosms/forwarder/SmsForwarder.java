package com.valdafen.autosms.forwarder;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.valdafen.autosms.MyDatabase;
import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;
import com.valdafen.autosms.autoreply.AutoReplyService;

/**
 * Forwards an incoming SMS while forwarding is on: to each number of the forward list, when the
 * sender passes the forward filter, with the sender before the text if asked; each forward is
 * logged in fwd_history and moves the forwarding mark on.
 */
public class SmsForwarder {

	public static void forward(Context context, String from, String body) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// With forwarding off, or a sender outside the forward list (default "All"), this returns
		// before any lookup, send or log.
		if (!sp.getBoolean(context.getString(R.string.PKEY_FORWARD_SMS), false)
				|| !AutoReplyService.isInList(context, sp.getString(context.getString(R.string.PKEY_FORWARD_LIST), "All"), from))
			return;
		String sender = AutoReplyService.getContactId_Name(context, from)[1];
		String text = sp.getBoolean(context.getString(R.string.PKEY_PREFIX_SENDER), true) ? sender + ": " + body : body;
		boolean sent = false;
		// Numbers are comma separated and trimmed, and blank entries are skipped: "a, ,b" sends to
		// "a" and "b".
		for (String to : sp.getString(context.getString(R.string.PKEY_FORWARD_NUM), "").split(","))
			if (to.trim().length() > 0)
				sent |= Util.sendSMS(context, text, to.trim(), null, 0);
		// Nothing is logged and no mark moves unless at least one send returned true.
		if (!sent)
			return;
		MyDatabase db = new MyDatabase(context);
		// insertHistory writes to the static HISTORY_TABLE_NAME, so the field points at the
		// forward table for this one insert and is then set back.
		String shown = MyDatabase.HISTORY_TABLE_NAME;
		MyDatabase.HISTORY_TABLE_NAME = MyDatabase.FORWARD_HISTORY_TABLE_NAME;
		db.insertHistory(0, sender, Long.toString(System.currentTimeMillis()));
		MyDatabase.HISTORY_TABLE_NAME = shown;
		db.close();
		// The mark becomes whatever getLastSmsId gives after the sends. This also happens when the
		// forward came from forwardMms.
		sp.edit().putLong("pkey_fwd_lastSmsId", Util.getLastSmsId(context)).commit();
	}

	/**
	 * Forwards each MMS that came in since forwarding was switched on and is past the MMS mark,
	 * then moves the mark on.
	 */
	public static void forwardMms(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Only MMS dated after pkey_fwd_last_datetime are read. With forwarding off the cursor
		// stays null and the mark is not touched.
		Cursor c = sp.getBoolean(context.getString(R.string.PKEY_FORWARD_SMS), false)
				? Util.getMmsByDate(context, sp.getLong("pkey_fwd_last_datetime", 0)) : null;
		if (c == null)
			return;
		long lastId = sp.getLong("pkey_fwd_lastMmsId", 0);
		while (c.moveToNext())
			if (c.getLong(0) > lastId) {
				lastId = c.getLong(0);
				forward(context, Util.getMmsAddressByMsgId(context, lastId), Util.getMmsTextPartByMsgId(context, lastId));
			}
		c.close();
		// The mark is saved even when no row was new, keeping its old value.
		sp.edit().putLong("pkey_fwd_lastMmsId", lastId).commit();
	}
}
