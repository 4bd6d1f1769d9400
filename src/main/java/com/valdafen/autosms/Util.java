/*
 * Static helpers for an SMS auto-reply app. They copy a profile's settings between the default
 * shared preferences and the database: newProfile seeds a row with defaults, saveProfile writes
 * preference values into dataN columns, and restoreProfile reads cursor column N back into the key
 * that saveProfile fills from dataN. Other methods query the SMS and MMS content providers for new
 * messages, send a text in one or more parts, and build the ongoing notification. They also format
 * repeat days and time units for display. onActivityCreateSetTheme sets the static theme resource
 * fields, which stay in effect for all code that reads them until it runs again.
 */
package com.valdafen.autosms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.valdafen.autosms.autoreply.WidgetProfileUpdateService;
import com.valdafen.autosms.main.ItemListActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class Util {

	/**
	 * Chooses which group saveProfile copies: SAVE_SETUP covers data1–12, 23, 24, 28–30 and the
	 * profile name, SAVE_OPTION covers data13–22 and 25–27, and SAVE_ALL covers both.
	 */
	public final static int SAVE_ALL = 0;
	public final static int SAVE_SETUP = 1;
	public final static int SAVE_OPTION = 2;

	
	/**
	 * Theme ids are stored as decimal strings under PKEY_THEME and parsed by
	 * onActivityCreateSetTheme. That switch has no THEME_BLUE case, so a stored blue value takes
	 * the default green branch.
	 */
	public final static int THEME_GREEN = 0;
	public final static int THEME_BLACK = 1;
	public final static int THEME_PINK = 2;
	public final static int THEME_BLUE = 3;
	public final static String PKEY_THEME = "pkey_theme";
	
	/** Dummy action broadcast when an intermediate SMS part is sent **/
	public static final String DUMMY_SENT = "com.valdafen.autosms.DUMMY_SENT";

	/**
	 * Text default for the numeric dataN columns in newProfile and for the respond-for key in
	 * saveProfile.
	 */
	public static final String ZERO = "0";
	
	//widget background color mapping by index 0-7 
	public static int[] wdgBgColor = { R.color.TransDarkGreen1,
									   R.color.TransDarkGreen1,
									   R.color.TransBlack1,
									   R.color.TransBlack1,
									   R.color.TransPink1,
									   R.color.TransPink1,
									   R.color.TransBlue1,
									   R.color.TransBlue1
									 };

	/**
	 * Indexed 0–7 like wdgBgColor, with each consecutive pair of indexes sharing one drawable, in
	 * the same pairing as the color array.
	 */
	public static int[] wdgBgRid = { R.drawable.shp_bg_widget_2,
		 R.drawable.shp_bg_widget_2,
		 R.drawable.shp_bg_widget_21,
		 R.drawable.shp_bg_widget_21,
		 R.drawable.shp_bg_widget_22,
		 R.drawable.shp_bg_widget_22,
		 R.drawable.shp_bg_widget_23,
		 R.drawable.shp_bg_widget_23
	};
	
	/**
	 * getRepeatDays uses bit i of the repeat mask to select dayShort[i], so the order of these
	 * seven entries fixes the meaning of each bit.
	 */
	public static int[] dayShort = new int[] { R.string.TEXT_SUN, R.string.TEXT_MON,
			R.string.TEXT_TUE, R.string.TEXT_WED, R.string.TEXT_THU,
			R.string.TEXT_FRI, R.string.TEXT_SAT };

	/**
	 * Booleans are kept as the text "true" or "false" in the dataN columns, and restoreProfile
	 * parses them back with Boolean.parseBoolean.
	 */
	public static final String TRUE = Boolean.toString(true);
	public static final String FALSE = Boolean.toString(false);

	/**
	 * These theme-dependent resource ids keep their initial values until onActivityCreateSetTheme
	 * runs. Every branch there replaces the light dialog drawables with transparent or dark ones.
	 */
	public static int iTabDrawbleResource = R.drawable.tab_bg_green;
	public static int iActionbarTabDrawbleResource = R.drawable.actionbar_tab_bg_green;
	/**
	 * Set to 0 for green and the default, 1 for black and 2 for pink.
	 */
	public static int iPopMenuPanelBgIndex = 0; 
	public static int resDiagTop = R.drawable.diag_top_light;
	public static int resDiagBottom = R.drawable.diag_bottom_light;
	public static int resDiagFull = R.drawable.diag_full_light;
	

	/**
	 * selectedDays is a 7-bit mask. 127 has all seven bits set and gives the everyday text;
	 * otherwise each set bit adds its day name and ", ". For example, 5 (bits 0 and 2) gives the
	 * dayShort[0] and dayShort[2] names separated by a comma. Bits above 6 are ignored, so 128
	 * yields the never text.
	 */
	public static String getRepeatDays(Context ct, int selectedDays) {
		StringBuilder sb = new StringBuilder();
		if (selectedDays == 127) {
			sb.append(ct.getString(R.string.TEXT_EVERYDAY));
		} else {
			for (int i = 0; i < 7; i++) {

				// The int cast of Math.pow(2, i) equals 1 << i for i from 0 to 6.
				if ((((int) Math.pow(2, i)) & selectedDays) != 0) {
					sb.append(ct.getString(dayShort[i]));
					sb.append(", ");
				}

			}
			// If any day was added, the buffer ends in ", " and those two characters are trimmed;
			// an empty buffer means no bit was set.
			if (sb.length() > 1)
				sb.delete(sb.length() - 2, sb.length());
			else
				sb.append(ct.getString(R.string.TEXT_NEVER));

		}
		return sb.toString();
	}

	/**
	 * Only values above 1 take the plural, so 0, 1 and negative numbers get the singular word.
	 * Spaces on both sides let the result sit between a number and the text after it.
	 */
	public static String convertHourString(Context ct, int iHour) {
		return (iHour > 1) ? " " + ct.getString(R.string.TEXT_HOURS) + " "
				: " " + ct.getString(R.string.TEXT_HOUR) + " ";
	}

	/**
	 * Same rule as convertHourString: 0 and 1 get the singular word, anything above 1 the plural.
	 */
	public static String convertMinString(Context ct, int iMin) {
		return (iMin > 1) ? " " + ct.getString(R.string.TEXT_MINS) + " "
				: " " + ct.getString(R.string.TEXT_MIN) + " ";
	}

	/**
	 * notify the widget that the current profile is changed
	 * 
	 * @param context
	 *            - Context
	 * @param profile_Id
	 *            - profileId
	 * @param call_from
	 *            - caller flag passed on to the update service
	 */

	public static void WidgetProfileUpdate(Context context, long profile_Id, int call_from) {
		// Stays 0 when no profile row matches, and the update service is still started with 0.
		int widgetId = 0;
		MyDatabase mDB = new MyDatabase(context);
		Cursor c = mDB.queryProfile("_id = " + profile_Id, null, null, null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			// Column index 6 of the profile row is read as the widget id.
			widgetId = c.getInt(6);
		}
		if (c != null)
			c.close();
		if (mDB != null)
			mDB.close();

		Intent i = new Intent(context, WidgetProfileUpdateService.class);
		i.putExtra("call_from", call_from);
		i.putExtra("appWdgId", widgetId);
		// The service receives the caller flag and the widget id as the extras call_from and
		// appWdgId.
		context.startService(i);
	}
	
	/**
	 * get the custom calendar from key/value in sharedpreference
	 * @param context
	 * @param calendar
	 * @param key
	 * @param timeOnly
	 * @return
	 */
	public static Calendar getCalendarfromKey(Context context, Calendar calendar, String key, boolean timeOnly) {
		
		
		// retrieve data from shared preferences
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		// Set calendar from the stored time
		long lTimeInMili = 0;
		// getLong throws ClassCastException if the key holds another type. The bad entry is then
		// removed with a synchronous commit, so later reads succeed, and the value stays 0.
		try {
			lTimeInMili = sp.getLong(key, 0);
		} catch (Exception e) {
			sp.edit().remove(key).commit();
		}
		// A stored value of 0 or less leaves the passed calendar unchanged. The method returns the
		// same instance it was given, mutated in place.
		if (lTimeInMili > 0) {
			try {
				Calendar tmp = Calendar.getInstance();
				tmp.setTimeInMillis(lTimeInMili);
				// With timeOnly the calendar keeps its own date, and only the hour and minute are
				// copied from the stored time.
				if (!timeOnly) {
					calendar.set(Calendar.YEAR, tmp.get(Calendar.YEAR));
					calendar.set(Calendar.MONTH, tmp.get(Calendar.MONTH));
					calendar.set(Calendar.DAY_OF_MONTH,	tmp.get(Calendar.DAY_OF_MONTH));
				}
				calendar.set(Calendar.HOUR_OF_DAY, tmp.get(Calendar.HOUR_OF_DAY));
				calendar.set(Calendar.MINUTE, tmp.get(Calendar.MINUTE));
				// Seconds are zeroed but milliseconds are not touched, so results can differ by
				// sub-second amounts.
				calendar.set(Calendar.SECOND, 0);

			} catch (Exception e) {
			}
		}// end
			
		return calendar;
	}


	/** Show notification when service is on. Click notification will open the App **/
	@SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi" })
	public static Notification setNotificationLatestEventInfo(Context context, CharSequence notiTickerText, int noti_number){
		
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		// link to the reply page
		Intent notificationIntent = new Intent(context, ItemListActivity.class);
		// The extra tells ItemListActivity which fragment to open when the notification is tapped.
		notificationIntent.putExtra("fragment_name", "rply");
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every call,
		// replacing its extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		String sRunnigProfileName = sp.getString("RunningProfileName", "");
		String notiContentTitle = context.getString(R.string.app_name);
		// Produces text such as the app name followed by "(Work) started" when the running profile
		// name is Work; an unset name gives "()".
		notiContentTitle = notiContentTitle + "("+sRunnigProfileName+") started";
				
		// The sent-count label, the count, and then whatever text is stored under Autoreply_10,
		// appended with no separator.
		String notiContentText = context.getString(R.string.NOTIFY_TEXT_SENT) + " " + noti_number + sp.getString("Autoreply_10", "");
		
		Notification noti;
		// Before Honeycomb the deprecated constructor and setLatestEventInfo are used, and flags
		// make the notification ongoing and non-clearable. Later versions get the same effect from
		// the Builder's setOngoing.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			noti = new Notification(R.drawable.ic_stat_reply,
					notiTickerText,
			        System.currentTimeMillis());
			noti.flags |= Notification.FLAG_NO_CLEAR;
			noti.flags |= Notification.FLAG_ONGOING_EVENT;
			noti.number = noti_number; // 0 to disable
			noti.setLatestEventInfo(context,
						notiContentTitle,
					    notiContentText,
					    contentIntent);
		}
		else {
			
			// getNotification is the Builder's older name for build; setAutoCancel(false) keeps
			// the notification after it is tapped.
			noti = new Notification.Builder(context)
		        .setContentTitle(notiContentTitle)
		        .setContentText(notiContentText)
		        .setSmallIcon(R.drawable.ic_stat_reply)
		        .setContentIntent(contentIntent)
		        .setTicker(notiTickerText)
		        .setAutoCancel(false)
		        .setOngoing(true)
		        .getNotification();
		}
		return noti;
			
	}//end method
	
	/**
	 * Any existing pref row for the id is deleted first, so calling this twice resets the profile
	 * instead of adding a second row.
	 */
	public static void newProfile(Context context, long iProfileId) {
		MyDatabase myDB = new MyDatabase(context);
		myDB.deletePrefProfile(iProfileId);

		ContentValues cv = new ContentValues();

		cv.put("_id", iProfileId);
		cv.put("data1", TRUE);
		cv.put("data2", TRUE);
		cv.put("data3", context.getString(R.string.AUTO_REPLY_MSG_DEFAULT));
		cv.put("data4", context.getString(R.string.AUTO_REPLY_MSG_DEFAULT));
		cv.put("data5", ZERO);
		cv.put("data6", ZERO);
		cv.put("data7", ZERO);
		cv.put("data8", ZERO);
		cv.put("data9", ZERO);
		cv.put("data10", ZERO);
		cv.put("data11", ZERO);
		// "All" and the "15000" delay below are the same defaults saveProfile uses when those
		// preference keys are absent.
		cv.put("data12", "All");
		cv.put("data23", FALSE); //Include Location
		cv.put("data24", FALSE); //Prifile SMS Reading
		cv.put("data28", "None"); //NO REPLY LIST: 
		cv.put("data29", ""); //match keyword list
		cv.put("data30", ""); //no match keyword list
		cv.put("data13", TRUE);
		cv.put("data14", TRUE);
		cv.put("data15", FALSE);
		cv.put("data16", TRUE);
		cv.put("data17", FALSE);
		cv.put("data18", FALSE);
		cv.put("data19", FALSE);
		cv.put("data20", "");
		cv.put("data21", FALSE);
		cv.put("data22", "15000");
		cv.put("data25", "");
		cv.put("data26", FALSE);
		cv.put("data27", "");
		// One row is inserted, with _id set to the profile id so later updatePref and queryPref
		// calls by id find it.
		myDB.insertPref(cv);

		if (myDB != null)
			myDB.close();

	}//end of method newProfile()
	

	/**
	 * Copies the current default shared preferences into the profile's pref row. cv holds only the
	 * columns of the selected group, and a preference that is absent is written with the default
	 * shown in each call.
	 */
	public static void saveProfile(Context context, long iProfileId, int iSave) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Resources r = context.getResources();
		MyDatabase myDB = new MyDatabase(context);

		ContentValues cv = new ContentValues();

		if (iSave == SAVE_SETUP || iSave == SAVE_ALL) {
			String key = r.getString(R.string.PKEY_AUTO_RESPOND);
			// Booleans are stored as text, matching the TRUE and FALSE strings newProfile writes.
			cv.put("data1",	Boolean.toString(sp.getBoolean(key, false)));
			
			key = r.getString(R.string.PKEY_PHONE_RESPOND);
			cv.put("data2", Boolean.toString(sp.getBoolean(key, false)));

			key = r.getString(R.string.PKEY_REPLY_MSG);
			cv.put("data3",	sp.getString(key, context.getString(R.string.AUTO_REPLY_MSG_DEFAULT)));

			key = r.getString(R.string.PKEY_REPLY_MSG_2);
			cv.put("data4",	sp.getString(key, context.getString(R.string.AUTO_REPLY_MSG_DEFAULT)));

			key = r.getString(R.string.PKEY_RESPOND_FOR);
			cv.put("data5",	sp.getString(key, ZERO));

			key = r.getString(R.string.PKEY_START_TIME);
			// Times are stored as Long text, and restoreProfile parses them back with
			// Long.parseLong, so they must remain numeric.
			cv.put("data6",	Long.toString(sp.getLong(key, 0)));

			key = r.getString(R.string.PKEY_END_TIME);
			cv.put("data7",	Long.toString(sp.getLong(key, 0)));

			key = r.getString(R.string.PKEY_CALENDAR_START);
			cv.put("data8", Long.toString(sp.getLong(key, 0)));

			key = r.getString(R.string.PKEY_CALENDAR_END);
			cv.put("data9", Long.toString(sp.getLong(key, 0)));

			key = r.getString(R.string.PKEY_REPEAT);
			// Ints are stored as Integer text; restoreProfile reads them with Integer.parseInt.
			cv.put("data10", Integer.toString(sp.getInt(key, 0)));

			key = r.getString(R.string.PKEY_SELECT_TIME);
			cv.put("data11", Integer.toString(sp.getInt(key, 0)));

			key = r.getString(R.string.PKEY_REPLY_LIST);
			cv.put("data12", sp.getString(key, "All"));
			
			key = r.getString(R.string.PKEY_INCLUDE_LOCATION);
			cv.put("data23",	Boolean.toString(sp.getBoolean(key, false)));
			
			key = r.getString(R.string.PKEY_PROFILE_SMS_AUTO_READING);
			cv.put("data24",	Boolean.toString(sp.getBoolean(key, false)));
			
			key = r.getString(R.string.PKEY_NO_REPLY_LIST);
			cv.put("data28",	sp.getString(key, "None"));
			
			key = r.getString(R.string.PKEY_MATCH_KEYWORD);
			cv.put("data29",	sp.getString(key, ""));
			
			key = r.getString(R.string.PKEY_NO_MATCH_KEYWORD);
			cv.put("data30",	sp.getString(key, ""));
			
			key = r.getString(R.string.PKEY_PROFILE_NAME);
			// The profile name is written straight to the profile table, separately from cv and
			// before updatePref runs.
			myDB.updateProfileName(iProfileId, sp.getString(key, ""));

		}

		if (iSave == SAVE_OPTION || iSave == SAVE_ALL) {

			String key = r.getString(R.string.PKEY_SENT_NOTI);
			cv.put("data13", Boolean.toString(sp.getBoolean(key, true)));

			key = r.getString(R.string.PKEY_SAVE_SENT_MSG);
			cv.put("data14", Boolean.toString(sp.getBoolean(key, true)));

			key = r.getString(R.string.PKEY_USE_DIFF_MSG);
			cv.put("data15", Boolean.toString(sp.getBoolean(key, false)));

			key = r.getString(R.string.PKEY_QUICK_MSG);
			cv.put("data16", Boolean.toString(sp.getBoolean(key, true)));

			key = r.getString(R.string.PKEY_REPLY_ONCE);
			cv.put("data17", Boolean.toString(sp.getBoolean(key, false)));

			key = r.getString(R.string.PKEY_SILENT_MODE);
			cv.put("data18", Boolean.toString(sp.getBoolean(key, false)));

			key = r.getString(R.string.PKEY_IGNORE_NUMBER);
			cv.put("data19", Boolean.toString(sp.getBoolean(key, false)));

			key = r.getString(R.string.PKEY_IGNORE_NUMBER_LIST);
			cv.put("data20", sp.getString(key, ""));

			key = r.getString(R.string.PKEY_NOREPLY_READ_MSG);
			cv.put("data21",	Boolean.toString(sp.getBoolean(key, false)));

			key = r.getString(R.string.PKEY_AUTORESPOND_DELAY);
			cv.put("data22", sp.getString(key, "15000"));
			
			key = r.getString(R.string.PKEY_EXCLUDE_SILENT_MODE);
			cv.put("data25",	sp.getString(key, ""));
			
			key = r.getString(R.string.PKEY_HANG_UP_CALL);
			cv.put("data26",	Boolean.toString(sp.getBoolean(key, false)));
			
			key = r.getString(R.string.PKEY_EXCLUDE_HANG_UP);
			cv.put("data27",	sp.getString(key, ""));
		}

		// For an iSave outside 0–2, cv stays empty when updatePref is called.
		myDB.updatePref(iProfileId, cv);
		myDB.close();
	}//end of method saveProfile()

	
	/**
	 * Does the reverse of saveProfile: it loads the profile's pref row into the default shared
	 * preferences, so the preference screens show that profile.
	 */
	public static void restoreProfile(Context context, long iProfileId) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Resources r = context.getResources();
		SharedPreferences.Editor ed = sp.edit();
		MyDatabase myDB = new MyDatabase(context);

		// The id is a long, so the concatenated selection contains only digits and an optional
		// minus sign.
		String selection = "_id = " + iProfileId;

		Cursor c = myDB.queryPref(selection, null, null, "_id");

		// When no row matches, the preferences are left untouched and only the cursor and database
		// are closed.
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();

			String key = r.getString(R.string.PKEY_AUTO_RESPOND);
			// Cursor index N is read for the preference that saveProfile fills from dataN, so the
			// column order must match across all three methods.
			ed.putBoolean(key, Boolean.parseBoolean(c.getString(1)));

			key = r.getString(R.string.PKEY_PHONE_RESPOND);
			ed.putBoolean(key, Boolean.parseBoolean(c.getString(2)));

			key = r.getString(R.string.PKEY_REPLY_MSG);
			ed.putString(key, c.getString(3));

			key = r.getString(R.string.PKEY_REPLY_MSG_2);
			ed.putString(key, c.getString(4));

			key = r.getString(R.string.PKEY_RESPOND_FOR);
			ed.putString(key, c.getString(5));

			key = r.getString(R.string.PKEY_START_TIME);
			// A non-numeric value makes parseLong throw out of this method before commit, so none
			// of the staged preference changes are saved.
			ed.putLong(key, Long.parseLong(c.getString(6)));

			key = r.getString(R.string.PKEY_END_TIME);
			ed.putLong(key, Long.parseLong(c.getString(7)));

			key = r.getString(R.string.PKEY_CALENDAR_START);
			ed.putLong(key, Long.parseLong(c.getString(8)));

			key = r.getString(R.string.PKEY_CALENDAR_END);
			ed.putLong(key, Long.parseLong(c.getString(9)));

			key = r.getString(R.string.PKEY_REPEAT);
			ed.putInt(key, Integer.parseInt(c.getString(10)));

			key = r.getString(R.string.PKEY_SELECT_TIME);
			ed.putInt(key, Integer.parseInt(c.getString(11)));

			key = r.getString(R.string.PKEY_REPLY_LIST);
			ed.putString(key, c.getString(12));

			key = r.getString(R.string.PKEY_INCLUDE_LOCATION);
			ed.putBoolean(key, Boolean.parseBoolean(c.getString(23)));
			
			key = r.getString(R.string.PKEY_PROFILE_SMS_AUTO_READING);
			ed.putBoolean(key, Boolean.parseBoolean(c.getString(24)));
			
			key = r.getString(R.string.PKEY_NO_REPLY_LIST);
			ed.putString(key, c.getString(28));
			
			key = r.getString(R.string.PKEY_MATCH_KEYWORD);
			ed.putString(key, c.getString(29));
			
			key = r.getString(R.string.PKEY_NO_MATCH_KEYWORD);
			ed.putString(key, c.getString(30));
			
			/**************** GOTO SHARED PREFERENCE - OPTIONS ********************/
			key = r.getString(R.string.PKEY_SENT_NOTI);
			// The option group is restored unconditionally, unlike saveProfile, which can skip it.
			ed.putBoolean(key, Boolean.parseBoolean(c.getString(13)));

			key = r.getString(R.string.PKEY_SAVE_SENT_MSG);
			ed.putBoolean(key, Boolean.parseBoolean(c.getString(14)));

			key = r.getString(R.string.PKEY_USE_DIFF_MSG);
			ed.putBoolean(key, Boolean.parseBoolean(c.getString(15)));

			key = r.getString(R.string.PKEY_QUICK_MSG);
			ed.putBoolean(key, Boolean.parseBoolean(c.getString(16)));

			key = r.getString(R.string.PKEY_REPLY_ONCE);
			ed.putBoolean(key, Boolean.parseBoolean(c.getString(17)));

			key = r.getString(R.string.PKEY_SILENT_MODE);
			ed.putBoolean(key, Boolean.parseBoolean(c.getString(18)));

			key = r.getString(R.string.PKEY_IGNORE_NUMBER);
			ed.putBoolean(key, Boolean.parseBoolean(c.getString(19)));

			key = r.getString(R.string.PKEY_IGNORE_NUMBER_LIST);
			ed.putString(key, c.getString(20));

			key = r.getString(R.string.PKEY_NOREPLY_READ_MSG);
			ed.putBoolean(key, Boolean.parseBoolean(c.getString(21)));

			key = r.getString(R.string.PKEY_AUTORESPOND_DELAY);
			ed.putString(key, c.getString(22));
			
			key = r.getString(R.string.PKEY_EXCLUDE_SILENT_MODE);
			ed.putString(key, c.getString(25));
			
			key = r.getString(R.string.PKEY_HANG_UP_CALL);
			ed.putBoolean(key, Boolean.parseBoolean(c.getString(26)));
			
			key = r.getString(R.string.PKEY_EXCLUDE_HANG_UP);
			ed.putString(key, c.getString(27));
			
			key = r.getString(R.string.PKEY_PROFILE_NAME);
			// The name comes from the profile table rather than the pref row, matching how
			// saveProfile stores it.
			ed.putString(key, myDB.getProfileName(iProfileId));
			
			// commit writes every staged key in one synchronous step.
			ed.commit();

			if (c != null)
				c.close();
			if (myDB != null)
				myDB.close();
		}//if cursor not empty
		else {
			//clean up
			if (c != null)
				c.close();
			if (myDB != null)
				myDB.close();
		}	
	}//end of method restoreProfile()

	/**
	 * Changes the language of the context's resources, which affects strings loaded from them
	 * afterward.
	 */
	public static void setLocale(Context baseCt) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(baseCt);
		
		// With no stored value the language defaults to "en"; a stored empty string skips the
		// change.
		String languageToLoad = sp.getString(baseCt.getString(R.string.PKEY_LOCALE), "en");
		
		if (!languageToLoad.equals("")) {
			try {
				// Only the language is replaced; the default country and variant are kept.
				Locale locale = new Locale(languageToLoad, Locale.getDefault().getCountry(), Locale.getDefault().getVariant());
				Configuration config = new Configuration();
				config.locale = locale;
				// updateConfiguration affects this context's resources only, and any exception
				// leaves the current locale in place.
				baseCt.getResources().updateConfiguration(config, baseCt.getResources().getDisplayMetrics());
				
			} catch (Exception e) {
				// ignore error
			}
		}
	}
	
	public static void AutoLog(String strMsg) {
			// Every app log line goes out at verbose level under the tag Auto_SMS.
			Log.v("Auto_SMS", strMsg);
	}
	
	/**
	 * Queries the mms-sms conversations URI with simple=true for rows whose date is later than the
	 * argument. The projection is null, so all columns come back. It returns null if the query
	 * throws, and a non-null cursor must be closed by the caller.
	 */
	@SuppressLint("NewApi")
	public static Cursor getMmsSmsByDate(Context context, long date) {
		Cursor c = null;
		String folder = "content://mms-sms/conversations?simple=true";
		Uri queryUri = Uri.parse(folder);
		AutoLog(queryUri.toString());
		String[] columns = new String[1];
		columns[0] = ("transport_type");
		String sortOrder = null;
		String selection, Args[];
		try {
			selection = "date > ?";
			Args = new String[]{Long.toString(date)};

			c = context.getContentResolver().query(queryUri, null, selection, Args, sortOrder);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return c;
	}
	
	/**
	 * Queries the SMS inbox for messages newer than date, in milliseconds, sorted by ascending
	 * _ID. With date 0 only _ID is projected, which is how getLastSmsId uses it. It returns null
	 * on failure, and the caller closes the cursor.
	 */
	public static Cursor getAllSmsByDate(Context context, long date) {
		Cursor c = null;
		String folder ="content://sms/inbox";
		Uri mSmsQueryUri = Uri.parse(folder);
		String[] columns;
		if(date == 0)
			columns = new String[] { Telephony.Sms._ID };
		else
			columns = new String[] {Telephony.Sms._ID , Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.READ};
		String sortOrder = Telephony.Sms._ID + " ASC";
		String selection, Args[];
		try {
			
			selection = Telephony.Sms.DATE + " > ?";
			Args = new String[]{Long.toString(date)};
			
			c = context.getContentResolver().query(mSmsQueryUri, columns, selection, Args, sortOrder);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return c;
	}
	
	/**
	 * Used as the addr TYPE value in getMmsAddressByMsgId to select the sender row of an MMS.
	 */
	public final static int PDU_HEADER_FROM = 0x89;
	
	@SuppressLint("NewApi")
	public static Cursor getMmsByDate(Context context, long date) {
		Cursor c = null;
		Uri queryUri = Telephony.Mms.Inbox.CONTENT_URI;
		AutoLog(queryUri.toString());
		String[] columns;
		if(date == 0)
			columns = new String[] { Telephony.Mms._ID };
		else
			columns = new String[] {Telephony.Mms._ID , Telephony.Mms.DATE, Telephony.Mms.READ};
		String sortOrder = Telephony.Mms._ID + " ASC";
		String selection, Args[];
		try {
			selection = Telephony.Mms.DATE + " > ?";
			// MMS dates in the provider are in seconds, so the millisecond argument is divided by
			// 1000; for example, 1500000000123 becomes 1500000000, with integer division dropping
			// the remainder.
			Args = new String[]{Long.toString(date/1000)};

			c = context.getContentResolver().query(queryUri, columns, selection, Args, sortOrder);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return c;
	}
	
	@SuppressLint("NewApi")
	public static String getMmsAddressByMsgId(Context context, long msgId) {
		String retVal = "";
		Cursor c = null;
		try {
			// Builds the per-message address URI, the MMS content URI followed by the message id
			// and "addr".
			Uri queryUri = Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, Long.toString(msgId));
			queryUri = Uri.withAppendedPath(queryUri, "addr");
			AutoLog(queryUri.toString());
			String[] columns = new String[] {Telephony.Mms.Addr.ADDRESS};
			String sortOrder = null;
			String selection, Args[];
			// PDU_HEADER_FROM is concatenated into the SQL, so only the message id goes through a
			// bound argument.
			selection = Telephony.Mms.Addr.MSG_ID + " = ? AND " + Telephony.Mms.Addr.TYPE + " = " + PDU_HEADER_FROM;
			Args = new String[] {Long.toString(msgId)};
			
			c = context.getContentResolver().query(queryUri, columns, selection, Args, sortOrder);
			// Only the first matching address is returned; no match, or an exception, yields the
			// empty string.
			if(c != null && c.getCount() > 0) {
				c.moveToFirst();
				retVal = c.getString(0);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The cursor is closed here even after an exception, since the catch block falls through.
		if(c != null)
			c.close();
		AutoLog("MmsAddress : " + retVal);
		return retVal;
	}
	
	@SuppressLint("NewApi")
	public static String getMmsTextPartByMsgId(Context context, long msgId) {
		String retVal = "";
		Cursor c = null;
		try {
			Uri queryUri = Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, Long.toString(msgId));
			// Text lives in the message's "part" rows; only text/plain parts are selected.
			queryUri = Uri.withAppendedPath(queryUri, "part");
			AutoLog(queryUri.toString());
			String[] columns = new String[] {Telephony.Mms.Part.TEXT};
			// Sorting by SEQ joins the text parts in their order within the message.
			String sortOrder = Telephony.Mms.Part.SEQ + " ASC";
			String selection, Args[];

			selection = Telephony.Mms.Part.MSG_ID + " = ? AND " + Telephony.Mms.Part.CONTENT_TYPE + " = ? ";
			Args = new String[] {Long.toString(msgId), "text/plain"};
			
			c = context.getContentResolver().query(queryUri, columns, selection, Args, sortOrder);
			if(c != null && c.getCount() > 0) {
				c.moveToFirst();
				do {
					retVal += c.getString(0); //join all text parts
				} while(c.moveToNext());
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(c != null)
			c.close();
		AutoLog("MmsAddress : " + retVal);
		return retVal;
	}
	
	/**
	 * Returns the highest inbox SMS id, or 0 when the inbox is empty or the query fails. Because
	 * the rows are sorted by ascending _ID, the last row holds the largest id. Date 0 matches
	 * every message whose date is positive.
	 */
	public static long getLastSmsId(Context context) {
		long retVal = 0;
		Cursor c = getAllSmsByDate(context, 0);
		if(c != null) {
			if(c.getCount() > 0) { 
				c.moveToLast();
				retVal = c.getLong(c.getColumnIndex(Telephony.Sms._ID));
			}
			c.close();
		}
		return retVal;
	}
	
	/**
	 * Returns the highest MMS inbox id in the same way, with 0 meaning none or failure.
	 */
	public static long getLastMmsId(Context context) {
		long retVal = 0;
		Cursor c = getMmsByDate(context, 0);
		if(c != null) {
			if(c.getCount() > 0) {
				c.moveToLast();
				retVal = c.getLong(c.getColumnIndex(Telephony.Mms._ID));
			}
			c.close();
		}
		return retVal;
	}

	/**
	 * Check isSameContact
	 * @param num1
	 * @param num2
	 * @return boolean
	 */
	public static boolean isSameContact(String num1, String num2) {
		// Separators are stripped and the strings reversed, so the prefix test compares trailing
		// digits. For example, "+1 555-123-4567" and "5551234567" match because one reversed form
		// starts with the other. A sender with no digits, such as "MyBank", matches only itself.
		// Any exception yields false.
		try {
			String number1 = new StringBuffer(
					PhoneNumberUtils.stripSeparators(num1)).reverse()
					.toString();
			String number2 = new StringBuffer(
					PhoneNumberUtils.stripSeparators(num2)).reverse()
					.toString();
			if (number1.length() == 0 || number2.length() == 0)
				return num1.equals(num2);
			// Any trailing match counts, whatever its length: "4567" matches "5551234567" because
			// "7654" is a prefix of "7654321555".
			return number1.startsWith(number2) || number2.startsWith(number1);
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * For changing activity theme onchange
	 * @param activity
	 * @param theme
	 */
	public static void changeToTheme(Activity activity, int theme) {
		// The theme argument is not applied here. The new theme must already be stored under
		// PKEY_THEME so that onActivityCreateSetTheme picks it up in the restarted instance, which
		// finish followed by startActivity of the same class creates.
		activity.finish();
		activity.startActivity(new Intent(activity, activity.getClass()));		
	}
	
	/**
	 * On Activity Create set theme
	 * @param activity
	 */
	public static void onActivityCreateSetTheme(Activity activity) {
		
		// The theme is stored as a string, so a non-numeric value makes parseInt below throw, and
		// this method does not catch it.
		String sTheme = PreferenceManager.getDefaultSharedPreferences(activity).getString(PKEY_THEME, String.valueOf(THEME_GREEN));

		// setTheme only affects views inflated afterward, so this must run before the activity
		// sets its content view. Black uses the dark dialog drawables; every other value uses the
		// transparent ones.
		switch (Integer.parseInt(sTheme)) {
			case THEME_GREEN:
				iPopMenuPanelBgIndex = 0;
				iTabDrawbleResource = R.drawable.tab_bg_green;
				iActionbarTabDrawbleResource = R.drawable.actionbar_tab_bg_green;
				resDiagTop = R.drawable.diag_top_transparent;
				resDiagBottom = R.drawable.diag_bottom_transparent;
				resDiagFull = R.drawable.diag_full_transparent;
				activity.setTheme(R.style.CusTheme_Green);
				break;

			case THEME_BLACK:
				iTabDrawbleResource = R.drawable.tab_bg_black;
				iActionbarTabDrawbleResource = R.drawable.actionbar_tab_bg_black;
				iPopMenuPanelBgIndex = 1;
				resDiagTop = R.drawable.diag_top_dark;
				resDiagBottom = R.drawable.diag_bottom_dark;
				resDiagFull = R.drawable.diag_full_dark;
				activity.setTheme(R.style.CusTheme_Black);
				break;
				
			case THEME_PINK:
				iPopMenuPanelBgIndex = 2;
				iTabDrawbleResource = R.drawable.tab_bg_pink;
				iActionbarTabDrawbleResource = R.drawable.actionbar_tab_bg_pink;
				resDiagTop = R.drawable.diag_top_transparent;
				resDiagBottom = R.drawable.diag_bottom_transparent;
				resDiagFull = R.drawable.diag_full_transparent;
				activity.setTheme(R.style.CusTheme_Pink);
				break;
				
			// Covers THEME_BLUE and any unknown number with the green settings.
			default:
				iPopMenuPanelBgIndex = 0;
				iTabDrawbleResource = R.drawable.tab_bg_green;
				iActionbarTabDrawbleResource = R.drawable.actionbar_tab_bg_green;
				resDiagTop = R.drawable.diag_top_transparent;
				resDiagBottom = R.drawable.diag_bottom_transparent;
				resDiagFull = R.drawable.diag_full_transparent;
				activity.setTheme(R.style.CusTheme_Green);
				break;
		}	
	}
	
	/**
	 * Formats with the device's medium date format and its 12- or 24-hour time format. With
	 * timeOnly only the time is returned; otherwise the date, a space and the time.
	 */
	public static String getDateTimeString(Context ct, long ltime, boolean timeOnly) {
		
		Calendar cal = Calendar.getInstance();
		
		cal.setTimeInMillis(ltime);
		
		StringBuilder sb = new StringBuilder();
		
		if(!timeOnly) {
			sb.append(DateFormat.getMediumDateFormat(ct).format(cal.getTime()));
			sb.append(" "); 
		}
		sb.append(DateFormat.getTimeFormat(ct).format(cal.getTime()));
				
		return sb.toString();
	}
	
	
	/**
	 * Sends an SMS, split into parts when needed.
	 * 
	 * return true : if call sendSMS success
	 * return false : if call sendSMS error.
	 *  
	 */
	public static boolean sendSMS(Context context, String msgText, String _to, PendingIntent piSent, int retryCounter) {
		
		SmsManager sms = SmsManager.getDefault();
		
		/** A dummy intent to be fired after each intermediate part is sent out **/
		Intent intent = new Intent(DUMMY_SENT);
		// Request code 0 with FLAG_UPDATE_CURRENT means every call shares one DUMMY_SENT broadcast
		// PendingIntent.
		final PendingIntent piSentDummy = PendingIntent.getBroadcast(context, 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Log.v("Util_SendSMS", Long.toString(System.currentTimeMillis()) + ":" + _to);

		
		try {
			int retry = 0;
			
			// divideMessage splits the text into parts that each fit one SMS; a short text gives a
			// single part.
			ArrayList<String> multiParts = sms.divideMessage(msgText);
			
			TelephonyManager mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			// non-CDMA phones send all parts in one multipart call
			if(mTelephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA && retry != 1){
				AutoLog("PhoneType GSM");
				ArrayList<PendingIntent> pi = new ArrayList<PendingIntent>();
				// Builds one sent intent per part: for 3 parts the list is [dummy, dummy, piSent],
				// so the caller's intent fires only for the final part. Delivery intents are null.
				for(int i = 0; i < multiParts.size() - 1; i++) {
					pi.add(piSentDummy);
				}
				pi.add(piSent);
				sms.sendMultipartTextMessage(_to, null, multiParts, pi, null);
			}
			else {
				//CDMA
				AutoLog("PhoneType CDMA, retry counter"+retry);
				int i = 0;
				// On CDMA each part goes out as a separate sendTextMessage with the dummy intent.
				// The loop leaves i at size − 1, so the last part is sent with piSent.
				for(; i < multiParts.size()-1 ; i++ ) {
					sms.sendTextMessage(_to, null, multiParts.get(i), piSentDummy, null);
				}
				sms.sendTextMessage(_to, null, multiParts.get(i), piSent, null);
			}
		} catch (Exception ex) {
			AutoLog(ex.toString());
			
			return false;
		}
		
		return true;
		
	}//end of sendSMS(String msgText, String _to)
	
	/**
	 * Sets the status of the message at the given uri to 0.
	 * 
	 * @param url
	 */
	public static void writeDeliveryReport(Context context, Uri url){
		ContentValues values = new ContentValues();
		// 0 is the value of the provider's Telephony.Sms.STATUS_COMPLETE constant, and the update
		// targets the row identified by url with no further selection.
		values.put(Telephony.Sms.STATUS, Integer.valueOf(0));
		context.getContentResolver().update(url, values, null, null);
	}
}//end of class Util
