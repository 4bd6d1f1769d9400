/*
 * Stores the data of an SMS automation app in one SQLite database: reply history, contact lists,
 * scheduled messages, message templates, instant-message contacts, profiles with their preference
 * rows, reply-once numbers, contact groups and birthdays. A constructor picks the file (the
 * default name, an in-memory database or a given path), builds the inner helper that creates
 * missing tables or adds missing columns, and keeps one writable handle in mDb that every later
 * method uses until close. Most write methods catch their own exceptions and report the outcome
 * only as a boolean or an id of -1. Query methods return open cursors that the caller must close.
 * Some deletes cascade: a profile takes its pref row, a group its detail rows, an instant contact
 * its messages, and clearing birthdays also clears schedules with the birthday status.
 */
package com.valdafen.autosms;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;

public class MyDatabase {
	// Database attributes
	private DatabaseHelper mDatabaseHelper;
	/**
	 * Writable handle opened once in each constructor and shared by every method. All calls need
	 * it open, so nothing may run after close().
	 */
	private SQLiteDatabase mDb;
	/**
	 * Placeholder text that RepairDatabase writes into scheduler columns that hold NULL.
	 */
	private final String UNKNOWN = "UNKOWN";
	/**
	 * Static, so all instances share it. Each constructor assigns it right before building its
	 * DatabaseHelper, because the helper reads it when it is constructed. Whichever constructor
	 * ran last decides the value.
	 */
	private static String DATABASE_NAME = "autosms.db";
	/**
	 * Passed to SQLiteOpenHelper. Raising it makes the helper call onUpgrade on the next open,
	 * which reruns the table creation and column additions below.
	 */
	private static final int DATABASE_VERSION = 21;
	
	/**
	 * Values kept in the profile status column. getSequenceNo counts only rows whose status equals
	 * PROFILE_STATUS_ON.
	 */
	public static final int PROFILE_STATUS_ON = 1;
	public static final int PROFILE_STATUS_OFF = 0;
	
	// History table attributes
	public static String HISTORY_TABLE_NAME = "history";
	public static final String HISTORY_ID_COL = "_id";
	public static final String HISTORY_CALLER_NAME_COL = "name";
	public static final String HISTORY_DETAIL_COL = "detail";
	
	/**
	 * Projection for queryAllHistory. Its order sets the column indexes of the returned cursor: 0
	 * is the id, 1 the name, 2 the detail.
	 */
	private static final String[] HISTORY_COLUMNS = { 
		HISTORY_ID_COL,
		HISTORY_CALLER_NAME_COL,
		HISTORY_DETAIL_COL
	};

	// MyList table attributes
	public static String MYLIST_TABLE_NAME = "mylist";
	/**
	 * Key column shared by the mylist, blacklist and contacts tables. insertMyList and
	 * insertContacts fill it with the caller's id rather than letting the database assign one.
	 */
	public static final String _ID_COL = "_id";
	public static final String _DISPLAY_NAME_COL = "name";
	/**
	 * Integer flag: getSelectedCount and querySelectedContactsFromMyList treat 1 as selected, and
	 * deleteNonSelectedMyList removes rows holding 0.
	 */
	public static final String IS_SELECTED_COL = "is_selected";
	
	private static final String[] MYLIST_COLUMNS = {
		_ID_COL,
		_DISPLAY_NAME_COL,
		IS_SELECTED_COL
	};
	
	// Contacts table attributes
	public static final String CONTACTS_TABLE_NAME = "contacts";
	public static final String _CONTACT_ID_COL = "contact_id";
	public static final String _NUMBER_COL = "number";
	public static final String _TYPE_COL = "type";
	
	/**
	 * Contacts rows reuse the _id and name columns of mylist, and add the contact id, number and
	 * an integer type.
	 */
	private static final String[] CONTACTS_COLUMNS = {
		_ID_COL,
		_CONTACT_ID_COL,
		_DISPLAY_NAME_COL,
		_NUMBER_COL,
		_TYPE_COL
	};
	
	// Scheduler table attributes
	public static final String SCHEDULER_TABLE_NAME = "scheduler";
	public static final String SCHEDULER_ID_COL = "_id";
	public static final String SCHEDULER_TIME_COL = "time";
	public static final String SCHEDULER_TIME_DISP_COL = "time_disp";
	public static final String SCHEDULER_TO_COL = "send_to";
	public static final String SCHEDULER_TO_DISP_COL = "send_to_disp";
	public static final String SCHEDULER_MSG_COL = "msg";
	/**
	 * Holds one of the STATUS_ strings below. deleteSchedulerByStatus and deleteAllBirthday match
	 * on this text exactly.
	 */
	public static final String SCHEDULER_STATUS_COL = "status";
	public static final String SCHEDULER_RECURRENCE_COL = "recurrence";
	/**
	 * Stored as an integer. getSchedulerRecurCount reads it back for a single schedule id.
	 */
	public static final String SCHEDULER_STOP_AFTER_COL= "re_times";
	/**
	 * Integer counter that updateScheduleStatus overwrites and getSchedulerFailedCount reads back.
	 */
	public static final String SCHEDULER_FAILED_COL = "failed";

	/**
	 * Text values stored in the scheduler status column. Comparisons in SQL are exact, so changing
	 * a string leaves existing rows under the old value.
	 */
	public final static String STATUS_PENDING = "Pending";
	public final static String STATUS_SENT = "Sent";
	public final static String STATUS_PAUSE = "Pause";
	public final static String STATUS_RECURRENCE = "Recurrence";
	public final static String STATUS_FAILED = "Failed";
	public final static String STATUS_BIRTHDAY = "Birthday";
	
	/**
	 * Projection used by queryScheduler. Cursor column indexes follow this order, from 0 for _id
	 * to 9 for failed.
	 */
	private static final String[] SCHEDULER_COLUMNS = {
		SCHEDULER_ID_COL,
		SCHEDULER_TIME_COL,
		SCHEDULER_TIME_DISP_COL,
		SCHEDULER_TO_COL,
		SCHEDULER_TO_DISP_COL,
		SCHEDULER_MSG_COL,
		SCHEDULER_STATUS_COL,
		SCHEDULER_RECURRENCE_COL,
		SCHEDULER_STOP_AFTER_COL,
		SCHEDULER_FAILED_COL
	};

	// Instant Contacts table attributes
	public static final String INSTANT_CTT_TABLE_NAME = "instant_msg";
	public static final String INSTANT_CTT_ID_COL = "_id";
	public static final String INSTANT_CTT_CONTACT_ID_COL = "contact_id";
	public static final String INSTANT_CTT_DISPLAY_NAME_COL = "disp_name";
	/**
	 * Integer column that updateInstantWidgetId rewrites for a single row. Older tables get it
	 * added through the ALTER TABLE fallback in createHistoryTable.
	 */
	public static final String INSTANT_CTT_WDG_ID_COL = "wdg_id";
	
	private static final String[] INSTANT_CTT_COLUMNS = {
		INSTANT_CTT_ID_COL,
		INSTANT_CTT_CONTACT_ID_COL,
		INSTANT_CTT_DISPLAY_NAME_COL,
		INSTANT_CTT_WDG_ID_COL
	};
	
	// Message Template table attributes
	public static final String MSG_TEMPLATE_TABLE_NAME = "msg_template";
	public static final String MSG_TEMPLATE_ID_COL = "_id";
	public static final String MSG_TEMPLATE_TEXT_COL = "msg_txt";
	
	private static final String[] MSG_TEMPLATE_COLUMNS = {
		MSG_TEMPLATE_ID_COL,
		MSG_TEMPLATE_TEXT_COL
	};
	
	// Instant Messages table attributes
	public static final String INSTANT_MSG_TABLE_NAME = "instant_message";
	public static final String INSTANT_MSG_ID_COL = "_id";
	public static final String INSTANT_MSG_CONTACT_ID_COL = "contact_id";
	public static final String INSTANT_MSG_NUMBER_COL = "number";
	public static final String INSTANT_MSG_TEXT_COL = "msg";
	/**
	 * Stored as the int passed to insertInstantMessages. The column is added by ALTER TABLE when
	 * the table already exists without it.
	 */
	public static final String INSTANT_MSG_PRIVATE_COL = "private";
	
	private static final String[] INSTANT_MSG_COLUMNS = {
		INSTANT_MSG_ID_COL,
		INSTANT_MSG_CONTACT_ID_COL,
		INSTANT_MSG_NUMBER_COL,
		INSTANT_MSG_TEXT_COL,
		INSTANT_MSG_PRIVATE_COL
	};
	
	// Blacklist table attributes
	public static final String BLACKLIST_TABLE_NAME = "blacklist";
	/**
	 * Points at the same table as MYLIST_TABLE_NAME, so reads and writes through either name reach
	 * the same rows.
	 */
	public static final String WHITELIST_TABLE_NAME = "mylist";

	// Preference table attributes
	public static final String PREF_TABLE_NAME = "pref";
	/**
	 * Primary key of the pref table. deleteProfile removes the pref row whose key equals the
	 * profile id, so the two tables share ids.
	 */
	public static final String PREF_PROFILE_ID_COL = "_id";
	public static final String PREF_DATA1_COL = "data1";
	public static final String PREF_DATA2_COL = "data2";
	public static final String PREF_DATA3_COL = "data3";
	public static final String PREF_DATA4_COL = "data4";
	public static final String PREF_DATA5_COL = "data5";
	public static final String PREF_DATA6_COL = "data6";
	public static final String PREF_DATA7_COL = "data7";
	public static final String PREF_DATA8_COL = "data8";
	public static final String PREF_DATA9_COL = "data9";
	public static final String PREF_DATA10_COL = "data10";
	public static final String PREF_DATA11_COL = "data11";
	public static final String PREF_DATA12_COL = "data12";
	public static final String PREF_DATA13_COL = "data13";
	public static final String PREF_DATA14_COL = "data14";
	public static final String PREF_DATA15_COL = "data15";
	public static final String PREF_DATA16_COL = "data16";
	public static final String PREF_DATA17_COL = "data17";
	public static final String PREF_DATA18_COL = "data18";
	public static final String PREF_DATA19_COL = "data19";

	public static final String PREF_DATA20_COL = "data20";
	public static final String PREF_DATA21_COL = "data21";
	public static final String PREF_DATA22_COL = "data22";
	public static final String PREF_DATA23_COL = "data23";
	public static final String PREF_DATA24_COL = "data24";
	public static final String PREF_DATA25_COL = "data25";
	public static final String PREF_DATA26_COL = "data26";
	public static final String PREF_DATA27_COL = "data27";
	public static final String PREF_DATA28_COL = "data28";
	public static final String PREF_DATA29_COL = "data29";
	public static final String PREF_DATA30_COL = "data30";
	
	/**
	 * Projection of 31 names: the _id key followed by data1 to data30, so data N sits at cursor
	 * index N.
	 */
	private static final String[] PREF_COLUMNS = {
		PREF_PROFILE_ID_COL, 
		PREF_DATA1_COL,
		PREF_DATA2_COL,
		PREF_DATA3_COL,
		PREF_DATA4_COL,
		PREF_DATA5_COL,
		PREF_DATA6_COL,
		PREF_DATA7_COL,
		PREF_DATA8_COL,
		PREF_DATA9_COL,
		PREF_DATA10_COL,
		PREF_DATA11_COL,
		PREF_DATA12_COL,
		PREF_DATA13_COL,
		PREF_DATA14_COL,
		PREF_DATA15_COL,
		PREF_DATA16_COL,
		PREF_DATA17_COL,
		PREF_DATA18_COL,
		PREF_DATA19_COL,
		PREF_DATA20_COL,
		PREF_DATA21_COL,
		PREF_DATA22_COL,
		PREF_DATA23_COL,
		PREF_DATA24_COL,
		PREF_DATA25_COL,
		PREF_DATA26_COL,
		PREF_DATA27_COL,
		PREF_DATA28_COL,
		PREF_DATA29_COL,
		PREF_DATA30_COL
	};
	
	// Profile Table attributes
	public static final String PROFILE_TABLE_NAME = "profile";
	public static final String PROFILE_ID_COL = "_id";
	public static final String PROFILE_NAME_COL = "name";
	/**
	 * Holds PROFILE_STATUS_ON or PROFILE_STATUS_OFF.
	 */
	public static final String PROFILE_STATUS_COL = "status";
	public static final String PROFILE_ICON_COL = "icon";
	public static final String PROFILE_START_TIME_COL = "start";
	public static final String PROFILE_END_TIME_COL = "end";
	public static final String PROFILE_APP_WDG_ID_COL = "appWdgId";
	/**
	 * Order number given to a profile when it is switched on. getSequenceNo hands out one more
	 * than the highest value among profiles that are on.
	 */
	public static final String PROFILE_ON_SEQ_COL = "seq_no";
	
	private static final String[] PROFILE_COLUMNS = {
		PROFILE_ID_COL,
		PROFILE_NAME_COL,
		PROFILE_STATUS_COL,
		PROFILE_ICON_COL,
		PROFILE_START_TIME_COL,
		PROFILE_END_TIME_COL,
		PROFILE_APP_WDG_ID_COL,
		PROFILE_ON_SEQ_COL
	};
	
	// ReplyOnce table attributes
	public static final String REPLYONCE_TABLE_NAME = "replyOnce";
	public static final String REPLYONCE_ID_COL = "_id";
	public static final String REPLYONCE_NUMBER_COL = "number";
	
	private static final String[] REPLYONCE_COLUMNS = {
		REPLYONCE_ID_COL,
		REPLYONCE_NUMBER_COL
	};
	
	// Group table attributes
	public static final String GROUP_TABLE_NAME = "groupContact";
	public static final String GROUP_ID_COL = "_id";
	public static final String GROUP_NAME_COL = "name";
	/**
	 * Integer flag that updateGroupChecked sets on one group, or on every group when the id is -1.
	 */
	public static final String GROUP_CHECKED_COL = "checked";
	
	private static final String[] GROUP_COLUMNS = {
		GROUP_ID_COL,
		GROUP_NAME_COL,
		GROUP_CHECKED_COL
	};
	
	// Group Detail table attributes
	public static final String GROUP_DETAIL_TABLE_NAME = "group_detail";
	public static final String GROUP_DETAIL_ID_COL = "_id";
	public static final String GROUP_DETAIL_GROUP_ID_COL = "group_id";
	public static final String GROUP_DETAIL_NAME_COL = "name";
	public static final String GROUP_DETAIL_NUMBER_COL = "number";
	public static final String GROUP_DETAIL_NUMBER_TYPE = "ph_type";
	/**
	 * The constant name and the column name differ: this one maps to "contact_id", which
	 * insertGroupDetail fills with its rawcontactId argument.
	 */
	public static final String GROUP_DETAIL_CONTACT_DATA_ID = "contact_id";
	/**
	 * Maps to "agg_contact_id", which insertGroupDetail fills with its contactId argument. Older
	 * tables get the column through ALTER TABLE.
	 */
	public static final String GROUP_DETAIL_CONTACT_ID = "agg_contact_id";

	private static final String[] GROUP_DETAIL_COLUMNS = {
		GROUP_DETAIL_ID_COL,
		GROUP_DETAIL_GROUP_ID_COL,
		GROUP_DETAIL_NAME_COL,
		GROUP_DETAIL_NUMBER_COL,
		GROUP_DETAIL_NUMBER_TYPE,
		GROUP_DETAIL_CONTACT_DATA_ID,
		GROUP_DETAIL_CONTACT_ID
	};
	
	// Birthday table attributes
	public static final String BIRTHDAY_TABLE_NAME = "birthday";
	/**
	 * Created with the same columns as the birthday table, so BIRTHDAY_COLUMNS and the BIRTHDAY_
	 * column names serve both tables.
	 */
	public static final String TEMP_BIRTHDAY_TABLE_NAME = "temp_birthday";
	public static final String BIRTHDAY_ID_COL = "_id";
	public static final String BIRTHDAY_CONTACT_ID_COL = "contactId";
	public static final String BIRTHDAY_NAME_COL = "name";
	public static final String BIRTHDAY_DATE_COL = "date";
	public static final String BIRTHDAY_NUMBER_COL = "number";
	public static final String BIRTHDAY_MSG_COL = "message";
	public static final String BIRTHDAY_STATUS_COL = "status";
	
	private static final String[] BIRTHDAY_COLUMNS = {
		BIRTHDAY_ID_COL,
		BIRTHDAY_CONTACT_ID_COL,
		BIRTHDAY_NAME_COL,
		BIRTHDAY_DATE_COL,
		BIRTHDAY_NUMBER_COL,
		BIRTHDAY_MSG_COL,
		BIRTHDAY_STATUS_COL
	};
	
	// forward history
	public static final String FORWARD_HISTORY_TABLE_NAME = "fwd_history";
	
	/**
	 * Replaces NULL in three scheduler text columns with the UNKNOWN placeholder, one column per
	 * update. Rows already holding a value are left as they are.
	 */
	public void RepairDatabase() {	
		ContentValues values = new ContentValues();
		values.put(SCHEDULER_TO_COL, UNKNOWN);
		mDb.update(SCHEDULER_TABLE_NAME, values, SCHEDULER_TO_COL
				+ " IS NULL", null);
		// Clearing is needed because ContentValues accumulates. Without it the second update would
		// also write UNKNOWN into send_to for rows where only send_to_disp was NULL.
		values.clear();
		values.put(SCHEDULER_TO_DISP_COL, UNKNOWN);
		mDb.update(SCHEDULER_TABLE_NAME, values, SCHEDULER_TO_DISP_COL
				+ " IS NULL", null);
		values.clear();
		values.put(SCHEDULER_TIME_DISP_COL, UNKNOWN);
		mDb.update(SCHEDULER_TABLE_NAME, values, SCHEDULER_TIME_DISP_COL
				+ " IS NULL", null);
	}

	// Constructor
	public MyDatabase(Context context) {
		// Must come before the helper is built, since the helper takes the static name when it is
		// constructed.
		DATABASE_NAME = "autosms.db";
		mDatabaseHelper = new DatabaseHelper(context);
		// The first writable open lets SQLiteOpenHelper run onCreate or onUpgrade, so all tables
		// exist once the constructor returns.
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public MyDatabase(Context context, boolean bInMemory) {
		if (bInMemory == true) {
			// A null name makes the helper open an in-memory database that is lost on close.
			DATABASE_NAME = null; // in-memory database
		} else
			DATABASE_NAME = "autosms.db";
		mDatabaseHelper = new DatabaseHelper(context);
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public MyDatabase(Context context, String filename) {
		// The name is used as a file path, because the helper below opens through MyContext.
		DATABASE_NAME = filename;
		// The extra boolean only selects the helper constructor that wraps the context in
		// MyContext.
		mDatabaseHelper = new DatabaseHelper(context, true);
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	// General purpose methods
	public void AttachDatabase(String fromDatabase) {
		Uri uri = Uri.parse(fromDatabase);
		// The argument is parsed as a Uri and its string form is placed inside single quotes.
		// Afterwards its tables are reachable under the prefix att_db.
		mDb.execSQL("ATTACH DATABASE '" + uri + "' AS att_db");
	}

	public void copyToAttachTable(String tableName) {
		// Copies every row into the attached table of the same name. INSERT ... SELECT * maps
		// columns by position, so both tables need the same column count and order. Rows whose
		// keys already exist there make the statement throw.
		mDb.execSQL("INSERT INTO att_db." + tableName + " SELECT * FROM "
				+ tableName);
	}

	/**
	 * Empties a table of the attached database, before copyToAttachTable fills it again.
	 */
	public void clearAttachTable(String tableName) {
		// Needs AttachDatabase to have run first, otherwise the att_db prefix is unknown and
		// execSQL throws.
		mDb.execSQL("DELETE FROM att_db." + tableName);
	}

	public void dropTable(String tableName) {
		// IF EXISTS keeps a missing table from raising an error.
		mDb.execSQL("DROP TABLE IF EXISTS " + tableName);
	}

	public int getRowCount(String tableName) {
		int cnt = 0;
		// Fetches every row of the named table only to read the cursor's count. It returns 0 when
		// the query yields no cursor.
		Cursor c = mDb.query(tableName, null, null, null, null, null, null);
		if (c != null) {
			cnt = c.getCount();
			c.close();
		}
		return cnt;
	}

	public String getDBpath() {
		return mDb.getPath();
	}

	public void close() {
		// The database is closed before the helper that opened it. Any method called afterwards
		// works on a closed handle.
		mDb.close();
		mDatabaseHelper.close();
	}

	// History Methods
	public void insertHistory(long history_id, String caller_name,
			String history_detail) {
		ContentValues values = new ContentValues();
		// No id is put into the values, so the INTEGER PRIMARY KEY column gets the next rowid from
		// the database.
		values.put(HISTORY_CALLER_NAME_COL, caller_name);
		values.put(HISTORY_DETAIL_COL, history_detail);
		try {
			// insert, unlike insertOrThrow, mostly reports failure by returning -1 rather than
			// throwing. The result is ignored either way.
			mDb.insert(HISTORY_TABLE_NAME, null, values);
		} catch (Exception e) {
		}
	}

	public void deleteHistory(long row_id) {
		// The numeric id is concatenated into the SQL. A missing id deletes nothing.
		mDb.execSQL("DELETE FROM " + HISTORY_TABLE_NAME + " WHERE "
				+ HISTORY_ID_COL + " = " + row_id);
	}

	public void deleteAllHistory() {
		mDb.execSQL("DELETE FROM " + HISTORY_TABLE_NAME);
	}

	public Cursor queryAllHistory() {
		// Sorting by _id descending lists the most recently inserted rows first.
		return mDb.query(HISTORY_TABLE_NAME, HISTORY_COLUMNS, null, null, null,
				null, HISTORY_ID_COL + " DESC");
	}

	// MyList Methods
	public void insertMyList(long _id, String name, int isSelected) {
		ContentValues values = new ContentValues();
		// The caller's id is used as the primary key. Inserting an id that already exists throws a
		// constraint error, which is caught, so the existing row and its flag stay unchanged.
		values.put(_ID_COL, _id);
		values.put(_DISPLAY_NAME_COL, name);
		values.put(IS_SELECTED_COL, isSelected);
		try {

			mDb.insertOrThrow(MYLIST_TABLE_NAME, null, values);
		} catch (Exception e) {
		}
	}

	public void updateMyList(long _id, int isSelected) {
		ContentValues values = new ContentValues();
		values.put(IS_SELECTED_COL, isSelected);
		try {

			// Changes only the selection flag of the row with this id. No matching row means
			// nothing changes and no error is raised.
			mDb.update(MYLIST_TABLE_NAME, values, _ID_COL + "=" + _id, null);
		} catch (Exception e) {
		}
	}

	public void deleteAllMyList() {
		mDb.execSQL("DELETE FROM " + MYLIST_TABLE_NAME);

	}

	public void deleteNonSelectedMyList() {
		// Keeps only rows flagged 1. Rows holding NULL in the flag are also kept, since NULL = 0
		// is not true in SQL.
		mDb.execSQL("DELETE FROM " + MYLIST_TABLE_NAME + " WHERE " + IS_SELECTED_COL + " = 0");
	}
	
	public Cursor queryAllMyList(String selection, String[] args, String groupBy, String sortBy) {
		if (sortBy == null) {
			// The default order puts selected rows (1) before unselected ones (0) and sorts each
			// part alphabetically by name.
			sortBy = IS_SELECTED_COL + " DESC, " + _DISPLAY_NAME_COL + " ASC";	
		}
		return mDb.query(MYLIST_TABLE_NAME, MYLIST_COLUMNS, selection, args, groupBy, null, sortBy);
	}

	public int getSelectedCount() {
		// Counts rows whose flag equals 1 by loading them all and reading the cursor count. The
		// ORDER BY has no effect on the result.
		Cursor myList = mDb.query(MYLIST_TABLE_NAME, MYLIST_COLUMNS,
				IS_SELECTED_COL + " = ?", new String[] { "1" }, null, null,
				IS_SELECTED_COL + " DESC, " + _DISPLAY_NAME_COL + " ASC");
		int cnt = myList.getCount();
		myList.close();
		return cnt;
	}
	
	public Cursor querySelectedContactsFromMyList() {
		// The cursor comes back unsorted and must be closed by the caller.
		return mDb.query(MYLIST_TABLE_NAME, MYLIST_COLUMNS,IS_SELECTED_COL + "=1", null, null, null, null);
	}
	

	// Contacts Methods
	public void deleteAllContacts() {
		try {
			mDb.execSQL("DELETE FROM " + CONTACTS_TABLE_NAME);
		} catch (Exception e) {
		}
	}
	
	public Cursor queryContacts(String selection, String[] args, String groupBy,
			String sorting) {
		return mDb.query(CONTACTS_TABLE_NAME, CONTACTS_COLUMNS, selection, args,
				groupBy, null, sorting);
	}

	public Cursor getLastContactID() {
		// Groups by contact_id so each value appears once and sorts them descending. The first row
		// therefore holds the highest contact id: stored ids 3, 7, 7 and 12 give rows 12, 7, 3.
		// The caller must close the cursor.
		return mDb.query(CONTACTS_TABLE_NAME, new String[] {_CONTACT_ID_COL}, null, null, _CONTACT_ID_COL, null, _CONTACT_ID_COL + " DESC");
	}
		
	public void insertContacts(long _id, long contact_id,
			String name, String number, int type) {

		ContentValues values = new ContentValues();
		values.put(_ID_COL, _id);
		values.put(_CONTACT_ID_COL, contact_id);
		values.put(_DISPLAY_NAME_COL, name);
		values.put(_NUMBER_COL, number);
		values.put(_TYPE_COL, type);
		try {
			// The caller's _id becomes the primary key. Inserting a duplicate throws, the error is
			// dropped, and the earlier row is kept.
			mDb.insertOrThrow(CONTACTS_TABLE_NAME, null, values);
		} catch (Exception e) {
		}
	}

	public void updateContactType(long _id, int type) {
		ContentValues values = new ContentValues();
		values.put(_TYPE_COL, type);
		try {
			// Only the type column of the row with this _id changes.
			mDb.update(CONTACTS_TABLE_NAME, values, _ID_COL + " = " + _id, null);
		} catch (Exception e) {
		}
	}
	
	// Scheduler Methods
	public void deleteAllScheduler() {
		try {
			mDb.execSQL("DELETE FROM " + SCHEDULER_TABLE_NAME);
			
			// Runs only if the DELETE above succeeded, because both statements share one try
			// block.
			deleteSchedulerSequence(); //reset seq..
		} catch (Exception e) {
		}
	}
	
	public void deleteSchedulerSequence() {
		try { //reset the scheduler sequence
			// The scheduler key is AUTOINCREMENT, so SQLite tracks its highest id in
			// SQLITE_SEQUENCE. Removing that entry lets new schedules start again from id 1 once
			// the table is empty.
			mDb.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE name = '" + SCHEDULER_TABLE_NAME + "'");
		} catch (Exception e) {
		}
	}
	
	public void deleteScheduler(String schedule_id) {
		try {
			// The id is bound as a parameter, so the string is compared as a value and never
			// parsed as SQL.
			mDb.execSQL("DELETE FROM " + SCHEDULER_TABLE_NAME + " WHERE "+ SCHEDULER_ID_COL + " = ?", new Object[] {schedule_id});
		} catch (Exception e) {
		}
	}
	
	public void deleteSchedulerByBirthDayId(String birthdayId) {
		try {
			// Schedules made for a birthday are matched through the time_disp column, which must
			// hold the birthday id given here.
			mDb.execSQL("DELETE FROM " + SCHEDULER_TABLE_NAME + " WHERE "+ SCHEDULER_TIME_DISP_COL + " = ?", new Object[] {birthdayId});
		} catch (Exception e) {
		}
	}
	
	public void deleteSchedulerByStatus(String status) {
		try {
			mDb.execSQL("DELETE FROM " + SCHEDULER_TABLE_NAME + " WHERE "+ SCHEDULER_STATUS_COL + " = ?", new Object[] {status});
		} catch (Exception e) {
		}
	}

	public int getSchedulerFailedCount(long scheduleID) {
		int cnt=0;
		try {
			// Reads the failed column of the one schedule with this id. With no matching row, or
			// on any exception, the method returns the initial 0.
			Cursor cusor=mDb.query(MyDatabase.SCHEDULER_TABLE_NAME, new String[] {MyDatabase.SCHEDULER_FAILED_COL}, MyDatabase.SCHEDULER_ID_COL+" = " +scheduleID, null, null, null, null);
			
			if(cusor.getCount()>0) {
				
				cusor.moveToFirst();
				cnt=cusor.getInt(0);
			}
			cusor.close();
		} catch (Exception e) {
		}
		return cnt; 
	}
	
	public int getSchedulerRecurCount(long scheduleID) {
		int cnt=0;
		try {
			// Same lookup as getSchedulerFailedCount, but reads re_times. A missing id gives 0.
			Cursor cusor=mDb.query(MyDatabase.SCHEDULER_TABLE_NAME, new String[] {MyDatabase.SCHEDULER_STOP_AFTER_COL}, MyDatabase.SCHEDULER_ID_COL+" = " +scheduleID, null, null, null, null);
			
			if(cusor.getCount()>0) {
				
				cusor.moveToFirst();
				cnt=cusor.getInt(0);
			}
			cusor.close();
		} catch (Exception e) {
		}
		return cnt; 
	}
	
	public Cursor queryScheduler(String selection, String[] args, String groupBy,
			String sorting) {
		return mDb.query(SCHEDULER_TABLE_NAME, SCHEDULER_COLUMNS, selection,
				args, groupBy, null, sorting);
	}


	public boolean insertScheduler(long _id,
								   long time, String time_disp, String to, String to_disp,
								   String msg, String status,
								   int iRecurrence, int recur_time,
								   int failed
	) {
		boolean bRet = false;
		ContentValues values = new ContentValues();
		if (_id != 0)	// 0 means let the database assign the id
			values.put(SCHEDULER_ID_COL, _id);
		values.put(SCHEDULER_TIME_COL, time);
		values.put(SCHEDULER_TIME_DISP_COL, time_disp);
		values.put(SCHEDULER_TO_COL, to);
		values.put(SCHEDULER_TO_DISP_COL, to_disp);
		values.put(SCHEDULER_MSG_COL, msg);
		values.put(SCHEDULER_STATUS_COL, status);
		values.put(SCHEDULER_RECURRENCE_COL, iRecurrence);
		values.put(SCHEDULER_STOP_AFTER_COL, recur_time);
		values.put(SCHEDULER_FAILED_COL, failed);
		try {
			// Returns true only when the insert did not throw. A caller-given _id that already
			// exists makes insertOrThrow fail, so the method returns false.
			mDb.insertOrThrow(SCHEDULER_TABLE_NAME, null, values);
			bRet = true;
		} catch (Exception e) {
			bRet = false;
		}
		return bRet;
	}
	
	public boolean updateScheduleStatus(long _id, String status, int failed) {
		boolean bRet = false;
		ContentValues values = new ContentValues();
		values.put(SCHEDULER_STATUS_COL, status);
		values.put(SCHEDULER_FAILED_COL, failed);
		try {
			// Sets status and failed together on one schedule. True means no exception was raised,
			// not that a row with this id existed.
			mDb.update(SCHEDULER_TABLE_NAME, values, SCHEDULER_ID_COL+" = ?", new String[] {Long.toString(_id)});
			bRet = true;
		} catch (Exception e) {
			bRet = false;
		}
		return bRet;
	}
	
	/**
	 * The database assigns the row id. Returns true when the insert did not throw.
	 */
	public boolean insertInstantContact(long contact_id, String text, int wdg_id) {
		boolean bRet = false;
		ContentValues values = new ContentValues();
		values.put(INSTANT_CTT_CONTACT_ID_COL, contact_id);
		values.put(INSTANT_CTT_DISPLAY_NAME_COL, text);
		values.put(INSTANT_CTT_WDG_ID_COL, Integer.valueOf(wdg_id));
		try {
			mDb.insertOrThrow(INSTANT_CTT_TABLE_NAME, null, values);
			bRet = true;
		} catch (Exception e) {
			bRet = false;
		}
		return bRet;	
	}
	
	public Cursor queryInstantContact(String selection, String[] args, String groupBy,
			String sorting) {
	return mDb.query(INSTANT_CTT_TABLE_NAME, INSTANT_CTT_COLUMNS, selection,
				args, groupBy, null, sorting);
	}

	public boolean updateInstantContact(long _id, long contact_id, String text) {
		boolean bRet = false;
		ContentValues values = new ContentValues();
		values.put(INSTANT_CTT_CONTACT_ID_COL, contact_id);
		values.put(INSTANT_CTT_DISPLAY_NAME_COL, text);
		try {
			// Rewrites the contact id and display name of the row with this _id. The widget id
			// column is left unchanged.
			mDb.update(INSTANT_CTT_TABLE_NAME, values, INSTANT_CTT_ID_COL+" = ?", new String[] {Long.toString(_id)});
			bRet = true;
		} catch (Exception e) {
			bRet = false;
		}
		return bRet;
	}
	
	public boolean updateInstantWidgetId(long _id, int wdgId) {
		boolean bRet = false;
		ContentValues values = new ContentValues();
		values.put(INSTANT_CTT_WDG_ID_COL, Integer.valueOf(wdgId));
		try {
			// True means no exception. An _id with no row still returns true.
			mDb.update(INSTANT_CTT_TABLE_NAME, values, INSTANT_CTT_ID_COL+" = ?", new String[] {Long.toString(_id)});
			bRet = true;
		} catch (Exception e) {
			bRet = false;
		}
		return bRet;
	}
	
	public void deleteInstantContact(long contact_id) {
		// delete instant contact
		try {
			// Matches on contact_id, not the row id, so every instant-contact row for that contact
			// goes.
			mDb.execSQL("DELETE FROM " + INSTANT_CTT_TABLE_NAME + " WHERE "+ INSTANT_CTT_CONTACT_ID_COL + " = " + contact_id);
		} catch (Exception e) {
		}
		// delete instant message associated with the contact
		try{
			// Kept in its own try, so the messages of the contact are removed even if the contact
			// delete above failed.
			deleteInstantMessageByContactId(contact_id);
		}catch(Exception e){
		}
		
	}
	
	public void deleteAllInstantContact() {
		try {
			mDb.execSQL("DELETE FROM " + INSTANT_CTT_TABLE_NAME);	
			// Unlike deleteInstantContact this shares the try with the table delete, so messages
			// are cleared only when the contact table was cleared without error.
			deleteAllInstantMessage();
		} catch (Exception e) {
		}
	}
	
	public boolean insertMessageTemplate(String text) {
		boolean bRet = false;
		ContentValues values = new ContentValues();
		values.put(MSG_TEMPLATE_TEXT_COL, text);
		try {
			mDb.insertOrThrow(MSG_TEMPLATE_TABLE_NAME, null, values);
			bRet = true;
		} catch (Exception e) {
			bRet = false;
		}
		return bRet;	
	}
	
	public Cursor queryMessageTemplate(String selection, String[] args, String groupBy,
			String sorting) {
		return mDb.query(MSG_TEMPLATE_TABLE_NAME, MSG_TEMPLATE_COLUMNS, selection,
				args, groupBy, null, sorting);
	}
	
	public String getMessageTemplate(long _id) {
		String text = "";
		// The numeric id is concatenated into the selection. A missing id leaves the text as an
		// empty string.
		Cursor cursor = queryMessageTemplate(MSG_TEMPLATE_ID_COL + " = " + _id, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			text = cursor.getString(cursor.getColumnIndex(MSG_TEMPLATE_TEXT_COL));
		}
		cursor.close();
		return text;
	}
	
	public boolean updateMessageTemplate(long _id, String text) {
		boolean bRet=false;
		ContentValues values = new ContentValues();
		values.put(MSG_TEMPLATE_TEXT_COL, text);
		try {
			// bRet becomes true whenever update does not throw, even if no template has this id.
			mDb.update(MSG_TEMPLATE_TABLE_NAME, values, MSG_TEMPLATE_ID_COL+" = ?", new String[] {Long.toString(_id)});
			bRet= true;
		} catch (Exception e) {
		}
		return bRet;
	}
	
	public void deleteMessageTemplate(long msg_id) {
		try {
			mDb.execSQL("DELETE FROM " + MSG_TEMPLATE_TABLE_NAME + " WHERE "+ MSG_TEMPLATE_ID_COL + " = " + msg_id);
		} catch (Exception e) {
		}
	}
	
	public void deleteAllMessageTemplate() {
		try {
			mDb.execSQL("DELETE FROM " + MSG_TEMPLATE_TABLE_NAME);
		} catch (Exception e) {
		}
	}
	
	/**
	 * The database assigns the row id. The int flag is stored as given.
	 */
	public boolean insertInstantMessages(long contact_id, String number, String msg, int bPrivate) {
		boolean bRet = false;
		ContentValues values = new ContentValues();
		values.put(INSTANT_MSG_CONTACT_ID_COL, contact_id);
		values.put(INSTANT_MSG_NUMBER_COL, number);
		values.put(INSTANT_MSG_TEXT_COL, msg);
		values.put(INSTANT_MSG_PRIVATE_COL, bPrivate);
		try {
			mDb.insertOrThrow(INSTANT_MSG_TABLE_NAME, null, values);
			bRet = true;
		} catch (Exception e) {
			bRet = false;
		}
		return bRet;	
	}
	
	public Cursor queryInstantMessages(String selection, String[] args, String groupBy,
			String sorting) {
		return mDb.query(INSTANT_MSG_TABLE_NAME, INSTANT_MSG_COLUMNS, selection,
				args, groupBy, null, sorting);
	}
	
	public void deleteInstantMessages(long msg_id) {
		try {
			mDb.execSQL("DELETE FROM " + INSTANT_MSG_TABLE_NAME + " WHERE "+ INSTANT_MSG_ID_COL + " = " + msg_id);
		} catch (Exception e) {
		}
	}
	
	public void deleteAllInstantMessage() {
		try {
			mDb.execSQL("DELETE FROM " + INSTANT_MSG_TABLE_NAME);
		} catch (Exception e) {
		}
	}
	
	public void deleteInstantMessageByContactId(long contact_id) {
		try {
			mDb.execSQL("DELETE FROM " + INSTANT_MSG_TABLE_NAME + " WHERE "+ INSTANT_MSG_CONTACT_ID_COL + " = " + contact_id);
		} catch (Exception e) {
		}
	}
	
	// Profile Methods
	public void insertPref(ContentValues values) {
		// Without _id in values the database assigns the key. An _id that already exists makes the
		// insert throw, the error is dropped, and the stored row is kept.
		try {
			mDb.insertOrThrow(PREF_TABLE_NAME, null, values);
		} catch (Exception e) {
		}
	}

	public void updatePref(long profile_id, ContentValues values) {
		try {
			// values may hold any subset of the data columns. Columns not in it keep their stored
			// values.
			mDb.update(PREF_TABLE_NAME, values, PREF_PROFILE_ID_COL + " = ?",
					new String[] { Long.toString(profile_id) });
		} catch (Exception e) {
		}
	}

	/**
	 * key is placed into the SQL as a column name and val is bound as its value, so every pref row
	 * whose column key equals val receives valuesNew.
	 */
	public void updatePref(String key, String val, ContentValues valuesNew) {
		try {
			mDb.update(PREF_TABLE_NAME, valuesNew, key + " = ?",
					new String[] { val });
		} catch (Exception e) {
		}

	}

	public void deletePrefProfile(long profile_id) {
		try {
			mDb.execSQL("DELETE FROM " + PREF_TABLE_NAME + " WHERE "
					+ PREF_PROFILE_ID_COL + " = " + profile_id);
		} catch (Exception e) {
		}
	}

	public void deleteAllPrefProfile() {
		try {
			mDb.execSQL("DELETE FROM " + PREF_TABLE_NAME);
		} catch (Exception e) {
		}
	}

	public Cursor queryPref(String selection, String[] args, String groupBy,
			String sorting) {
		return mDb.query(PREF_TABLE_NAME, PREF_COLUMNS, selection, args,
				groupBy, null, sorting);
	}

	public int getSequenceNo() {
		int retVal = 1;
		// Takes the seq_no values of profiles that are on, highest first, and returns the top one
		// plus 1. With seq_no 3 and 5 among active profiles it returns 6. With no active profile
		// the cursor is empty and the result stays 1.
		Cursor c = mDb.query(PROFILE_TABLE_NAME, new String[] {PROFILE_ON_SEQ_COL}, PROFILE_STATUS_COL + " = " + PROFILE_STATUS_ON + " ", null, null, null, PROFILE_ON_SEQ_COL + " DESC");
		if (c != null) {
			if (c.moveToFirst()) {
				retVal = c.getInt(0) + 1;
			}
			c.close();
		}
		
		return retVal;
	}

	public long insertProfile(long profile_id, String profile_name, int status,
			String icon, long start_time, long end_time, int appWdgId, int seqNo) {
		
		ContentValues values = new ContentValues();
		
		// 0 lets the database pick the key. A given id that already exists makes insertOrThrow
		// fail, and the method then returns -1.
		if (profile_id != 0) 
			values.put(PROFILE_ID_COL, profile_id);
		values.put(PROFILE_NAME_COL, profile_name);
		values.put(PROFILE_STATUS_COL, status);
		values.put(PROFILE_ICON_COL, icon);
		values.put(PROFILE_START_TIME_COL, start_time);
		values.put(PROFILE_END_TIME_COL, end_time);
		values.put(PROFILE_APP_WDG_ID_COL, appWdgId);
		values.put(PROFILE_ON_SEQ_COL, seqNo);
		
		long id = -1;
		try {
			id = mDb.insertOrThrow(PROFILE_TABLE_NAME, null, values);
		} catch (Exception e) {
		}
		return id;
	}

	public String getProfileName(long profile_id) {
		String name = "";
		// The numeric id goes into the selection text. No match returns an empty name.
		Cursor cursor = queryProfile(PROFILE_ID_COL + " = " + profile_id, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			name = cursor.getString(cursor.getColumnIndex(PROFILE_NAME_COL));
		}
		cursor.close();
		return name;
	}
	
	public boolean updateProfileName(long profile_id, String profile_name) {
		boolean bRet = false;
		ContentValues values = new ContentValues();
		values.put(PROFILE_NAME_COL, profile_name);
		try {
			// True means no exception, whether or not a profile with this id exists.
			mDb.update(PROFILE_TABLE_NAME, values, PROFILE_ID_COL+" = ?", new String[] {Long.toString(profile_id)});
			bRet = true;
		} catch (Exception e) {
		}
		return bRet;
	}
	
	public boolean updateProfileIcon(long profile_id, String icon_no) {
		boolean bRet = false;
		ContentValues values = new ContentValues();
		values.put(PROFILE_ICON_COL, icon_no);
		try {
			mDb.update(PROFILE_TABLE_NAME, values, PROFILE_ID_COL+" = ?", new String[] {Long.toString(profile_id)});
			bRet = true;
		} catch (Exception e) {
		}
		return bRet;
	}
	
	public boolean updateProfileStatus(long profile_id, int status) {
		boolean bRet = false;
		ContentValues values = new ContentValues();
		values.put(PROFILE_STATUS_COL, status);
		
		// Switching on takes the next sequence number. It is computed before the update, so a
		// profile that is already on with the highest number 5 receives 6. Switching off leaves
		// seq_no as it was.
		if (status == PROFILE_STATUS_ON)
			values.put(PROFILE_ON_SEQ_COL, getSequenceNo() );
		
		try {
			mDb.update(PROFILE_TABLE_NAME, values, PROFILE_ID_COL+" = ?", new String[] {Long.toString(profile_id)});
			bRet = true;
		} catch (Exception e) {
		}
		return bRet;
	}
	
	/**
	 * Index 0 is written to start and index 1 to end. An array shorter than two elements throws
	 * before any write.
	 */
	public boolean updateProfileStartStopTime(long profile_id, long lStartStopTime[]) {
		boolean bRet = false;
		ContentValues values = new ContentValues();
		values.put(PROFILE_START_TIME_COL, lStartStopTime[0]);
		values.put(PROFILE_END_TIME_COL, lStartStopTime[1]);
		try {
			mDb.update(PROFILE_TABLE_NAME, values, PROFILE_ID_COL+" = ?", new String[] {Long.toString(profile_id)});
			bRet = true;
		} catch (Exception e) {
		}
		return bRet;
	}
	
	public boolean updateProfileAppWdgId(long profile_id, int appWdgId) {
		boolean bRet = false;
		ContentValues values = new ContentValues();
		values.put(PROFILE_APP_WDG_ID_COL, appWdgId);
		try {
			mDb.update(PROFILE_TABLE_NAME, values, PROFILE_ID_COL+" = ?", new String[] {Long.toString(profile_id)});
			bRet = true;
		} catch (Exception e) {
		}
		return bRet;
	}
	
	public void deleteProfile(long profile_id) {
		try {
			mDb.execSQL("DELETE FROM " + PROFILE_TABLE_NAME + " WHERE "+ PROFILE_ID_COL + " = " + profile_id);
			// Also removes the pref row with the same id. It runs only if the profile delete
			// succeeded, since both share the try.
			deletePrefProfile(profile_id);
		} catch (Exception e) {
		}
	}

	public void deleteAllProfile() {
		try {
			mDb.execSQL("DELETE FROM " + PROFILE_TABLE_NAME);
			// Clears every pref row after every profile row, within the same try.
			deleteAllPrefProfile();
		} catch (Exception e) {
		}
	}

	public Cursor queryProfile(String selection, String[] args,
			String groupBy, String sorting) {
		return mDb.query(PROFILE_TABLE_NAME, PROFILE_COLUMNS, selection, args,
				groupBy, null, sorting);
	}
	
	// Reply Once Methods
	public long insertReplyOnce(String number) {
		// The database assigns the id. The number is stored as given, so the same number can be
		// inserted more than once.
		ContentValues values = new ContentValues();
		values.put(REPLYONCE_NUMBER_COL, number);
		
		long id = -1;
		try {
			id = mDb.insertOrThrow(REPLYONCE_TABLE_NAME, null, values);
		} catch (Exception e) {
		}
		return id;
	}

	public void deleteAllReplyOnce() {
		try {
			mDb.execSQL("DELETE FROM " + REPLYONCE_TABLE_NAME);
		} catch (Exception e) {
		}
	}

	public Cursor queryReplyOnce(String selection, String[] args,
			String sorting) {
		return mDb.query(REPLYONCE_TABLE_NAME, REPLYONCE_COLUMNS, selection, args,
				null, null, sorting);
	}
	
	// Group methods
	public String getGroupName(long group_id) {
		String name = "";
		// No matching group gives an empty name. The cursor is always closed before returning.
		Cursor c = queryGroup(GROUP_ID_COL + " = " + group_id, null, null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			name = c.getString(c.getColumnIndex(GROUP_NAME_COL));
		}
		c.close();
		return name;
	}
	
	public boolean updateGroupName(long group_id, String text) {
		boolean bRet=false;
		ContentValues values = new ContentValues();
		values.put(GROUP_NAME_COL, text);
		try {
			// True means no exception, even when no group has this id.
			mDb.update(GROUP_TABLE_NAME, values, GROUP_ID_COL+" = ?", new String[] {Long.toString(group_id)});
			bRet = true;
		} catch (Exception e) {
		}
		return bRet;
	}
	
	public void updateGroupChecked(int val, long groupId) {
		ContentValues values = new ContentValues();
		values.put(GROUP_CHECKED_COL, val);
		
		String selection = null;
		// -1 leaves the selection null, so update changes the checked flag of every group. Any
		// other id changes only that group.
		if (groupId != -1)
			selection = GROUP_ID_COL + " = " + groupId;
		
		try {
			mDb.update(GROUP_TABLE_NAME, values, selection, null);
		} catch (Exception e) {
		}
	}
	
	public long insertGroup(String name) {
		ContentValues values = new ContentValues();
		values.put(GROUP_NAME_COL, name);
		
		long id = -1;
		try {
			// The key is AUTOINCREMENT, so ids of deleted groups are not reused. Returns -1 when
			// the insert throws.
			id = mDb.insertOrThrow(GROUP_TABLE_NAME, null, values);
		} catch (Exception e) {
		}
		return id;
	}
	
	public void deleteGroup(long group_id) {
		try {
			mDb.execSQL("DELETE FROM " + GROUP_TABLE_NAME + " WHERE "+ GROUP_ID_COL + " = " + group_id);
			// Removes the detail rows that point to this group as well.
			deleteAllGroupDetail(group_id);
		} catch (Exception e) {
		}
	}
	
	public void deleteAllGroup() {
		try {
			mDb.execSQL("DELETE FROM " + GROUP_TABLE_NAME);
			// The group table and all detail rows are cleared together.
			deleteAllGroupDetail();
		} catch (Exception e) {
		}
	}
	
	public Cursor queryGroup(String selection, String[] args, String sorting) {
		return mDb.query(GROUP_TABLE_NAME, GROUP_COLUMNS, selection, args,
				null, null, sorting);
	}
	
	// Group Details methods
	public long insertGroupDetail(long group_id, String name, String number, int type, long rawcontactId, long contactId) {
		ContentValues values = new ContentValues();
		values.put(GROUP_DETAIL_GROUP_ID_COL, group_id);
		values.put(GROUP_DETAIL_NAME_COL, name);
		values.put(GROUP_DETAIL_NUMBER_COL, number);
		values.put(GROUP_DETAIL_NUMBER_TYPE, type);
		values.put(GROUP_DETAIL_CONTACT_DATA_ID, rawcontactId);
		values.put(GROUP_DETAIL_CONTACT_ID, contactId);
		
		long id = -1;
		try {
			// group_id links the detail row to its group. No foreign key is declared, so an
			// unknown group id is stored as given.
			id = mDb.insertOrThrow(GROUP_DETAIL_TABLE_NAME, null, values);
		} catch (Exception e) {
		}
		return id;
	}
	
	public boolean updateGroupDetail(String _id, ContentValues values) {
		boolean bRet=false;
		try {
			// The _id string is bound as the parameter. values decides which columns change.
			mDb.update(GROUP_DETAIL_TABLE_NAME, values, GROUP_DETAIL_ID_COL+" = ?", new String[] {_id});
			bRet = true;
		} catch (Exception e) {
		}
		return bRet;
	}
	
	public void deleteGroupDetail(long group_detail_id, long group_id) {
		try {
			// Both the group id and the detail id must match, so a detail id under another group
			// deletes nothing.
			mDb.execSQL("DELETE FROM " + GROUP_DETAIL_TABLE_NAME + 
					" WHERE "+ GROUP_DETAIL_GROUP_ID_COL + " = " + group_id +
					" AND " + GROUP_DETAIL_ID_COL + " = " + group_detail_id);
		} catch (Exception e) {
		}
	}

	public void deleteAllGroupDetail(long group_id) {
		try {
			mDb.execSQL("DELETE FROM " + GROUP_DETAIL_TABLE_NAME + " WHERE "+ GROUP_DETAIL_GROUP_ID_COL + " = " + group_id);
		} catch (Exception e) {
		}
	}
	
	public void deleteAllGroupDetail() {
		try {
			mDb.execSQL("DELETE FROM " + GROUP_DETAIL_TABLE_NAME);
		} catch (Exception e) {
		}
	}
	
	public Cursor queryGroupDetail(String selection, String[] args, String sorting) {
		return mDb.query(GROUP_DETAIL_TABLE_NAME, GROUP_DETAIL_COLUMNS, selection, args,
				null, null, sorting);
	}
	
	public int getGroupDetailCount(long groupID) {
		int cnt=0;
		try {
			// Loads all detail rows of the group and returns their count, or 0 on any exception.
			Cursor cursor=mDb.query(MyDatabase.GROUP_DETAIL_TABLE_NAME, GROUP_DETAIL_COLUMNS, MyDatabase.GROUP_DETAIL_GROUP_ID_COL+" = " +groupID, null, null, null, null);
	
			if (cursor != null) {
				cnt = cursor.getCount();
				cursor.close();
			}
		} catch (Exception e) {
		}
		return cnt; 
	}
	
	// Birthday methods
	public long insertBirthday(long contactId, String name, String birthdate, String number, String message, int status) {
		ContentValues values = new ContentValues();
		values.put(BIRTHDAY_CONTACT_ID_COL, contactId);
		values.put(BIRTHDAY_NAME_COL, name);
		values.put(BIRTHDAY_DATE_COL, birthdate);
		values.put(BIRTHDAY_NUMBER_COL, number);
		values.put(BIRTHDAY_MSG_COL, message);
		values.put(BIRTHDAY_STATUS_COL, status);
		
		long id = -1;
		try {
			// Returns the new row id, or -1 when the insert throws.
			id = mDb.insertOrThrow(BIRTHDAY_TABLE_NAME, null, values);
		} catch (Exception e) {
		}
		return id;
	}
	
	public Cursor queryBirthday(String selection, String[] args, String groupBy, String sorting) {
		return mDb.query(BIRTHDAY_TABLE_NAME, BIRTHDAY_COLUMNS, selection, args, groupBy, null, sorting);
	}
	
	public void deleteAllBirthday() {
		try {
			mDb.execSQL("DELETE FROM " + BIRTHDAY_TABLE_NAME);
			// Also removes every schedule whose status is the birthday status, quoted here as a
			// string literal.
			mDb.execSQL("DELETE FROM " + SCHEDULER_TABLE_NAME + " WHERE "+ SCHEDULER_STATUS_COL + " = '" + STATUS_BIRTHDAY+"'");
		} catch (Exception e) {
		}
	}
	
	public void deleteBirthDay(long row_id) {
		try {
			// Removes only the birthday row. Schedules linked to it go through
			// deleteSchedulerByBirthDayId.
			mDb.execSQL("DELETE FROM " + BIRTHDAY_TABLE_NAME + " WHERE "+ BIRTHDAY_ID_COL + " = " + row_id);
		} catch (Exception e) {
		}
	}
	
	public boolean updateBirthday(long rowId, long contactId, String name, String birthdate, String number, String message, int status) {
		boolean bRet=false;
		ContentValues values = new ContentValues();
		// -1 for ids and status, and null for text, mean "keep the stored value". For example,
		// updateBirthday(4, -1, null, null, null, "Hi", -1) changes only the message of row 4.
		if (contactId != -1)
			values.put(BIRTHDAY_CONTACT_ID_COL, contactId);
		if (name != null)
			values.put(BIRTHDAY_NAME_COL, name);
		if (birthdate != null)
			values.put(BIRTHDAY_DATE_COL, birthdate);
		if (number != null)
			values.put(BIRTHDAY_NUMBER_COL, number);
		if (message != null)
			values.put(BIRTHDAY_MSG_COL, message);
		if (status != -1)
			values.put(BIRTHDAY_STATUS_COL, status);
		
		try {
			mDb.update(BIRTHDAY_TABLE_NAME, values, BIRTHDAY_ID_COL+" = ?", new String[] {Long.toString(rowId)});
			bRet = true;
		} catch (Exception e) {
		}
		return bRet;
	}
	
	// temp Birthday methods
	public long insertTempBirthday(long contactId, String name, String birthdate, String number, String message, int status) {
		ContentValues values = new ContentValues();
		values.put(BIRTHDAY_CONTACT_ID_COL, contactId);
		values.put(BIRTHDAY_NAME_COL, name);
		values.put(BIRTHDAY_DATE_COL, birthdate);
		values.put(BIRTHDAY_NUMBER_COL, number);
		values.put(BIRTHDAY_MSG_COL, message);
		values.put(BIRTHDAY_STATUS_COL, status);
		
		long id = -1;
		try {
			// Writes into the temp table with the same columns as insertBirthday.
			id = mDb.insertOrThrow(TEMP_BIRTHDAY_TABLE_NAME, null, values);
		} catch (Exception e) {
		}
		return id;
	}
	
	public Cursor queryTempBirthday(String selection, String[] args, String groupBy, String sorting) {
		return mDb.query(TEMP_BIRTHDAY_TABLE_NAME, BIRTHDAY_COLUMNS, selection, args, groupBy, null, sorting);
	}
	
	public void deleteAllTempBirthday() {
		try {
			mDb.execSQL("DELETE FROM " + TEMP_BIRTHDAY_TABLE_NAME);
		} catch (Exception e) {
		}
	}
	
	// Database Helper Class
	private class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Reads the static DATABASE_NAME at this moment, so the outer constructor must set it
		 * first. A null name opens an in-memory database.
		 */
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		public DatabaseHelper(Context context, boolean usedSD) {
			// Wraps the context in MyContext so that DATABASE_NAME is opened as a file path.
			super(new MyContext(context), DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createHistoryTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			createHistoryTable(db);
		}

		/**
		 * Each CREATE TABLE runs in its own try. On an existing table it throws and is skipped,
		 * and some catch blocks then try ALTER TABLE ADD COLUMN for columns added later. Those
		 * throw in turn when the column already exists, so the routine can run on any earlier
		 * layout.
		 */
		private void createHistoryTable(SQLiteDatabase db) {
			try {
				db.execSQL("CREATE TABLE " + HISTORY_TABLE_NAME + "("
						+ HISTORY_ID_COL + " INTEGER PRIMARY KEY, "
						+ HISTORY_CALLER_NAME_COL + " TEXT, "
						+ HISTORY_DETAIL_COL + " TEXT)");
			} catch (Exception e) {
			}

			try {
				db.execSQL("CREATE TABLE " + FORWARD_HISTORY_TABLE_NAME + "("
						+ HISTORY_ID_COL + " INTEGER PRIMARY KEY, "
						+ HISTORY_CALLER_NAME_COL + " TEXT, "
						+ HISTORY_DETAIL_COL + " TEXT)");
			} catch (Exception e) {
			}
			
			try {
				db.execSQL("CREATE TABLE " + BLACKLIST_TABLE_NAME + "("
						+ _ID_COL + " INTEGER PRIMARY KEY, "
						+ _DISPLAY_NAME_COL + " TEXT, "
						+ IS_SELECTED_COL + " INTEGER)");
			} catch (Exception e) {
			}
		
			try {
				db.execSQL("CREATE TABLE " + MYLIST_TABLE_NAME + "("
						+ _ID_COL + " INTEGER PRIMARY KEY, "
						+ _DISPLAY_NAME_COL + " TEXT, "
						+ IS_SELECTED_COL + " INTEGER)");
			} catch (Exception e) {
			}
			
			try {
				db.execSQL("CREATE TABLE " + CONTACTS_TABLE_NAME + "("
						+ _ID_COL + " INTEGER PRIMARY KEY, "
						+ _CONTACT_ID_COL + " INTEGER, "
						+ _DISPLAY_NAME_COL + " TEXT, "
						+ _NUMBER_COL + " TEXT, "
						+ _TYPE_COL + " INTEGER)");
			} catch (Exception e) {
			}

			try {
				// AUTOINCREMENT makes SQLite keep the highest id in SQLITE_SEQUENCE, which
				// deleteSchedulerSequence clears.
				db.execSQL("CREATE TABLE " + SCHEDULER_TABLE_NAME + "("
						+ SCHEDULER_ID_COL + " INTEGER PRIMARY KEY" + " AUTOINCREMENT, "
						+ SCHEDULER_TIME_COL + " INTEGER, "
						+ SCHEDULER_TIME_DISP_COL + " TEXT, "
						+ SCHEDULER_TO_COL + " TEXT, "
						+ SCHEDULER_TO_DISP_COL + " TEXT, "
						+ SCHEDULER_MSG_COL + " TEXT, "
						+ SCHEDULER_STATUS_COL + " TEXT, "
						+ SCHEDULER_RECURRENCE_COL + " INTEGER, "
						+ SCHEDULER_STOP_AFTER_COL + " INTEGER, "
						+ SCHEDULER_FAILED_COL + " INTEGER)");
			} catch (Exception e) {
				// Reached when the scheduler table already exists. Each column is tried on its
				// own, so one that already exists does not stop the others.
				try {
					db.execSQL("ALTER TABLE " + SCHEDULER_TABLE_NAME + " ADD COLUMN "
							+ SCHEDULER_RECURRENCE_COL + " INTEGER" );
				} catch (Exception e2) {				
				}	
				try {
					db.execSQL("ALTER TABLE " + SCHEDULER_TABLE_NAME + " ADD COLUMN "
							+ SCHEDULER_STOP_AFTER_COL + " INTEGER" );
				} catch (Exception e2) {				
				}	
				try {
					db.execSQL("ALTER TABLE " + SCHEDULER_TABLE_NAME + " ADD COLUMN "
							+ SCHEDULER_FAILED_COL + " INTEGER" );
				} catch (Exception e2) {				
				}		
			}
			
			try {
				db.execSQL("CREATE TABLE " + MSG_TEMPLATE_TABLE_NAME + "("
						+ MSG_TEMPLATE_ID_COL + " INTEGER PRIMARY KEY, "
						+ MSG_TEMPLATE_TEXT_COL + " TEXT)");
			} catch (Exception e) {
			}
			
			try {
				db.execSQL("CREATE TABLE " + INSTANT_CTT_TABLE_NAME + "("
						+ INSTANT_CTT_ID_COL 			+ " INTEGER PRIMARY KEY, "
						+ INSTANT_CTT_CONTACT_ID_COL 	+ " INTEGER , "
						+ INSTANT_CTT_DISPLAY_NAME_COL 	+ " TEXT, "
						+ INSTANT_CTT_WDG_ID_COL		+ " INTEGER )");
			} catch (Exception e) {
				// The widget id column is added for instant-contact tables created without it.
				try {
					db.execSQL("ALTER TABLE " + INSTANT_CTT_TABLE_NAME + " ADD COLUMN "
							+ INSTANT_CTT_WDG_ID_COL + " INTEGER" );
				} catch (Exception e2) {				
				}				
			}			
			
			try {
				db.execSQL("CREATE TABLE " + INSTANT_MSG_TABLE_NAME + "("
						+ INSTANT_MSG_ID_COL 			+ " INTEGER PRIMARY KEY, "
						+ INSTANT_MSG_CONTACT_ID_COL 	+ " INTEGER , "
						+ INSTANT_MSG_NUMBER_COL 		+ " TEXT , "
						+ INSTANT_MSG_TEXT_COL 			+ " TEXT , "
						+ INSTANT_MSG_PRIVATE_COL		+ " INTEGER )");
			} catch (Exception e) {
				try {
					db.execSQL("ALTER TABLE " + INSTANT_MSG_TABLE_NAME + " ADD COLUMN "
							+ INSTANT_MSG_PRIVATE_COL + " INTEGER" );
				} catch (Exception e2) {				
				}	
			}

			try {
				db.execSQL("CREATE TABLE " + PREF_TABLE_NAME + "("
						+ PREF_PROFILE_ID_COL + " INTEGER PRIMARY KEY, "
						+ PREF_DATA1_COL + " TEXT, " + PREF_DATA2_COL
						+ " TEXT, " + PREF_DATA3_COL + " TEXT, "
						+ PREF_DATA4_COL + " TEXT, " + PREF_DATA5_COL
						+ " TEXT, " + PREF_DATA6_COL + " TEXT, "
						+ PREF_DATA7_COL + " TEXT, " + PREF_DATA8_COL
						+ " TEXT, " + PREF_DATA9_COL + " TEXT, "
						+ PREF_DATA10_COL + " TEXT, " + PREF_DATA11_COL
						+ " TEXT, " + PREF_DATA12_COL + " TEXT, "
						+ PREF_DATA13_COL + " TEXT, " + PREF_DATA14_COL
						+ " TEXT, " + PREF_DATA15_COL + " TEXT, "
						+ PREF_DATA16_COL + " TEXT, " + PREF_DATA17_COL
						+ " TEXT, " + PREF_DATA18_COL + " TEXT, "
						+ PREF_DATA19_COL + " TEXT, " + PREF_DATA20_COL
						+ " TEXT, " + PREF_DATA21_COL + " TEXT, "
						+ PREF_DATA22_COL + " TEXT, " + PREF_DATA23_COL
						+ " TEXT, " + PREF_DATA24_COL + " TEXT, "
						+ PREF_DATA25_COL + " TEXT, " + PREF_DATA26_COL
						+ " TEXT, " + PREF_DATA27_COL + " TEXT, "
						+ PREF_DATA28_COL + " TEXT, " + PREF_DATA29_COL
						+ " TEXT, " + PREF_DATA30_COL + " TEXT )");

			} catch (Exception e) {
				// Columns added in one try form a group: they are added in order, and the first
				// one that throws, for example because it already exists, skips the rest of that
				// group.
				try {
					db.execSQL("ALTER TABLE " + PREF_TABLE_NAME + " ADD COLUMN "
							+ PREF_DATA21_COL + " TEXT" );
					db.execSQL("ALTER TABLE " + PREF_TABLE_NAME + " ADD COLUMN "
							+ PREF_DATA22_COL + " TEXT" );
				} catch (Exception e2) {				
				}
				try {
					db.execSQL("ALTER TABLE " + PREF_TABLE_NAME + " ADD COLUMN "
							+ PREF_DATA23_COL + " TEXT" );
				} catch (Exception e2) {				
				}
				try {
					db.execSQL("ALTER TABLE " + PREF_TABLE_NAME + " ADD COLUMN "
							+ PREF_DATA24_COL + " TEXT" );
				} catch (Exception e2) {		
				}
				try {
					db.execSQL("ALTER TABLE " + PREF_TABLE_NAME + " ADD COLUMN "
							+ PREF_DATA25_COL + " TEXT" );
					db.execSQL("ALTER TABLE " + PREF_TABLE_NAME + " ADD COLUMN "
							+ PREF_DATA26_COL + " TEXT" );
					db.execSQL("ALTER TABLE " + PREF_TABLE_NAME + " ADD COLUMN "
							+ PREF_DATA27_COL + " TEXT" );
				} catch (Exception e2) {		
				}
				try {
					db.execSQL("ALTER TABLE " + PREF_TABLE_NAME + " ADD COLUMN "
							+ PREF_DATA28_COL + " TEXT" );
					db.execSQL("ALTER TABLE " + PREF_TABLE_NAME + " ADD COLUMN "
							+ PREF_DATA29_COL + " TEXT" );
					db.execSQL("ALTER TABLE " + PREF_TABLE_NAME + " ADD COLUMN "
							+ PREF_DATA30_COL + " TEXT" );
				} catch (Exception e2) {		
				}
			}
			
			try {
				db.execSQL("CREATE TABLE " + PROFILE_TABLE_NAME + "("
						+ PROFILE_ID_COL + " INTEGER PRIMARY KEY, " 
						+ PROFILE_NAME_COL + " TEXT, " 
						+ PROFILE_STATUS_COL + " INTEGER, "
						+ PROFILE_ICON_COL + " TEXT, " 
						+ PROFILE_START_TIME_COL + " INTEGER, " 
						+ PROFILE_END_TIME_COL + " INTEGER, "
						+ PROFILE_APP_WDG_ID_COL + " INTEGER, "
						+ PROFILE_ON_SEQ_COL + " INTEGER)");
			} catch (Exception e) {
			}
			
			try {
				db.execSQL("CREATE TABLE " + REPLYONCE_TABLE_NAME + "("
						+ REPLYONCE_ID_COL + " INTEGER PRIMARY KEY, " 
						+ REPLYONCE_NUMBER_COL + " TEXT)");
			} catch (Exception e) {
			}
			
			try {
				db.execSQL("CREATE TABLE " + GROUP_TABLE_NAME + "("
						+ GROUP_ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
						+ GROUP_NAME_COL + " TEXT, " 
						+ GROUP_CHECKED_COL + " INTEGER)");
			} catch (Exception e) {
			}
			
			try {
				db.execSQL("CREATE TABLE " + GROUP_DETAIL_TABLE_NAME + "("
						+ GROUP_DETAIL_ID_COL + " INTEGER PRIMARY KEY, " 
						+ GROUP_DETAIL_GROUP_ID_COL + " INTEGER, " 
						+ GROUP_DETAIL_NAME_COL + " TEXT, " 
						+ GROUP_DETAIL_NUMBER_COL + " TEXT, "
						+ GROUP_DETAIL_NUMBER_TYPE + " INTEGER, "
						+ GROUP_DETAIL_CONTACT_DATA_ID + " INTEGER, "
						+ GROUP_DETAIL_CONTACT_ID + " INTEGER)");
			} catch (Exception e) {
				// Adds agg_contact_id to detail tables created without it.
				try {
					db.execSQL("ALTER TABLE " + GROUP_DETAIL_TABLE_NAME + " ADD COLUMN "
							+ GROUP_DETAIL_CONTACT_ID + " INTEGER" );
				} catch (Exception e2) {				
				}
			}
			
			try {
				db.execSQL("CREATE TABLE " + BIRTHDAY_TABLE_NAME + "("
						+ BIRTHDAY_ID_COL + " INTEGER PRIMARY KEY, " 
						+ BIRTHDAY_CONTACT_ID_COL + " INTEGER, " 
						+ BIRTHDAY_NAME_COL + " TEXT, "
						+ BIRTHDAY_DATE_COL + " TEXT, "
						+ BIRTHDAY_NUMBER_COL + " TEXT, "
						+ BIRTHDAY_MSG_COL + " TEXT, "
						+ BIRTHDAY_STATUS_COL + " INTEGER)");
			} catch (Exception e) {
			}
			
			try {
				db.execSQL("CREATE TABLE " + TEMP_BIRTHDAY_TABLE_NAME + "("
						+ BIRTHDAY_ID_COL + " INTEGER PRIMARY KEY, " 
						+ BIRTHDAY_CONTACT_ID_COL + " INTEGER, " 
						+ BIRTHDAY_NAME_COL + " TEXT, "
						+ BIRTHDAY_DATE_COL + " TEXT, "
						+ BIRTHDAY_NUMBER_COL + " TEXT, "
						+ BIRTHDAY_MSG_COL + " TEXT, "
						+ BIRTHDAY_STATUS_COL + " INTEGER)");
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Context used only for the path constructor. It resolves the name handed to
	 * openOrCreateDatabase as a plain file path, not a name inside the app's database folder.
	 */
	private class MyContext extends ContextWrapper {

		public MyContext(Context base) {
			super(base);
		}

		@Override
		public SQLiteDatabase openOrCreateDatabase(String name, int mode,
				SQLiteDatabase.CursorFactory factory) {
			File f = new File(name);
			// The mode argument is ignored. The file is opened, or created if absent, at exactly
			// the given path.
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, factory);
			return db;
		}
	}
}
