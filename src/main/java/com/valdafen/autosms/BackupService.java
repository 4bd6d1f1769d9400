package com.valdafen.autosms;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;

/**
 * Backs up parts of the app's data to a file ("action" "backup", "bk_action" a mask: 1 auto-reply,
 * 2 schedules, 4 instant messages, 8 templates), or restores from one ("restore": each part that
 * the file holds). A backup is a copy of the app's tables in a database file of the same schema.
 * iState reaches 50 when the work is over, whether it worked or not.
 */
public class BackupService extends Service {

	/**
	 * Volatile because the worker thread writes it while other threads read it; it is 10 while the
	 * work runs.
	 */
	public static volatile int iState = 0;

	/** The tables of each part, in the order of the mask's bits. */
	private static final String[][] PARTS = { { "profile", "pref", "replyOnce", "mylist", "contacts" },
			{ "scheduler", "birthday" }, { "instant_msg", "instant_message" }, { "msg_template", "groupContact", "group_detail" } };

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		iState = 10;
		new Thread() {
			@Override
			public void run() {
				try {
					String file = intent.getStringExtra("filename");
					if ("backup".equals(intent.getStringExtra("action")))
						backup(intent.getIntExtra("bk_action", 0), file);
					else
						restore(file);
				} catch (Exception e) {
					Util.AutoLog("Backup " + e);
				} finally {
					// Set in finally, so a waiting screen sees the end even when the work threw.
					iState = 50;
					stopSelf(startId);
				}
			}
		}.start();
		return START_NOT_STICKY;
	}

	private void backup(int mask, String file) {
		new File(file).getParentFile().mkdirs();
		// the file gets the app's schema, empty
		new MyDatabase(this, file).close();
		MyDatabase db = new MyDatabase(this);
		db.AttachDatabase(file);
		// Bit n of the mask picks PARTS[n], so a mask of 5 copies the auto-reply and
		// instant-message tables.
		for (int part = 0; part < PARTS.length; part++)
			if ((mask & (1 << part)) != 0)
				for (String table : PARTS[part])
					db.copyToAttachTable(table);
		db.close();
	}

	/**
	 * Puts back each part that the file holds rows of; the other parts stay as they are.
	 */
	private void restore(String file) {
		if (!new File(file).isFile())
			throw new IllegalArgumentException("no backup " + file);
		String appDb = getDatabasePath("autosms.db").getPath();
		MyDatabase bk = new MyDatabase(this, file);
		try {
			bk.RepairDatabase();
			bk.AttachDatabase(appDb);
			for (String[] tables : PARTS) {
				int rows = 0;
				for (String table : tables)
					rows += bk.getRowCount(table);
				// A part that the file holds no rows of is skipped, so the app keeps its own rows
				// there.
				if (rows > 0)
					for (String table : tables) {
						bk.clearAttachTable(table);
						bk.copyToAttachTable(table);
					}
			}
		} finally {
			bk.close();
			// the shared name points at the app's database again
			new MyDatabase(this).close();
		}
		// Restored profiles and schedules need their alarms set again, as after a boot.
		startService(new Intent(this, AfterBootService.class));
	}
}
