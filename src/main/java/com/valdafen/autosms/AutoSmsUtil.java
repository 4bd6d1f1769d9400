/*
 * Static helpers for an auto-reply SMS app. They apply a theme and locale from default shared
 * preferences, build notifications and register notification channels, format repeat-day and time
 * text, send SMS in parts, match phone numbers and read the SMS and MMS inboxes through content
 * providers. Default shared preferences act as the working copy of one profile:
 * createDefaultProfile seeds a MyDatabase row, loadProfileToPrefs copies that row's data columns
 * into preference keys, and saveProfileFromPrefs writes them back under the same column-to-key
 * pairing. applyTheme also writes static drawable fields that other screens read, so it must run
 * before those screens use them.
 */
package com.valdafen.autosms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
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
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.valdafen.autosms.autoreply.WidgetProfileUpdateService;
import com.valdafen.autosms.main.ItemListActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AutoSmsUtil {

	/**
	 * Theme-dependent resource ids that every caller shares. They start as the green set, but the
	 * diag fields start light, while applyTheme's green branch sets them to transparent.
	 */
	public static int tabBackground = R.drawable.tab_bg_green;
	public static int actionBarTabBackground = R.drawable.actionbar_tab_bg_green;
	public static int themeIndex = 0;
	
	public static int diagTopBackground = R.drawable.diag_top_light;
	public static int diagBottomBackground = R.drawable.diag_bottom_light;

	public static int diagFullBackground = R.drawable.diag_full_light;
	
	/**
	 * Eight entries in which each value appears twice in a row; widgetBackgrounds follows the same
	 * paired layout.
	 */
	public static int[] widgetBgColors = { R.color.TransDarkGreen1,
			R.color.TransDarkGreen1, R.color.TransBlack1, R.color.TransBlack1,
			R.color.TransPink1, R.color.TransPink1, R.color.TransBlue1,
			R.color.TransBlue1 };

	public static int[] widgetBackgrounds = { R.drawable.shp_bg_widget_2,
			R.drawable.shp_bg_widget_2, R.drawable.shp_bg_widget_21,
			R.drawable.shp_bg_widget_21, R.drawable.shp_bg_widget_22,
			R.drawable.shp_bg_widget_22, R.drawable.shp_bg_widget_23,
			R.drawable.shp_bg_widget_23 };

	/**
	 * Indexed by bit position in getRepeatDaysText: bit 0 selects the first entry and bit 6 the
	 * last.
	 */
	public static int[] dayNameIds = { R.string.TEXT_SUN, R.string.TEXT_MON,
			R.string.TEXT_TUE, R.string.TEXT_WED, R.string.TEXT_THU,
			R.string.TEXT_FRI, R.string.TEXT_SAT };

    /**
     * Profile flags are stored as the text "true" or "false", and these constants supply those
     * strings.
     */
    public static final String trueString = Boolean.toString(true);
	public static final String falseString = Boolean.toString(false);

    /**
     * The title embeds the name saved under RunningProfileName, and the body is the sent-message
     * label, then sentCount, then whatever text is stored under Autoreply_10. On API 26 and later
     * the channel id in chanel must already be registered, for example through
     * createNotificationChannel.
     */
    public static Notification buildReplyNotification(Context context, CharSequence text, int sentCount, String chanel) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		Intent notificationIntent = new Intent(context, ItemListActivity.class);
		notificationIntent.putExtra("fragment_name", "rply");
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
		// refreshes its extras, so a tap opens ItemListActivity with fragment_name rply.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		String profileName = sharedPreferences.getString("RunningProfileName", "");

		String title = context.getString(R.string.app_name) + "(" + profileName + ") started";
		String body = context.getString(R.string.NOTIFY_TEXT_SENT) + " " + sentCount + sharedPreferences.getString("Autoreply_10", "");

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, chanel)
				.setSmallIcon(R.drawable.ic_stat_reply)
				.setContentTitle(title)
				.setContentText(body)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(body))
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setContentIntent(contentIntent)
				.setAutoCancel(false);

		return mBuilder.build();
	}

	/**
	 * repeat is a seven-bit day mask. For example, 5 has bits 0 and 2 set and yields the first and
	 * third day names joined by ", ". A mask with no bits among the low seven yields the never
	 * text, so 0 or 128 both give never.
	 */
	public static String getRepeatDaysText(Context context, int repeat) {
		StringBuilder repeatText = new StringBuilder();
		// 127 is all seven bits set, so it is shown as a single everyday label instead of seven
		// names.
		if (repeat == 127) {
			repeatText.append(context.getString(R.string.TEXT_EVERYDAY));
		} else {
			int i = 0;
			while (i < 7) {
				// Gives the masks 1, 2, 4 and so on up to 64 for i from 0 to 6.
				int x = (int) Math.pow(2, i);
				if ((x & repeat) != 0) {
					repeatText.append(context.getString(dayNameIds[i]));
					repeatText.append(", ");
				}

				i++;
			}

			// Any matched day leaves a trailing ", ", which these two characters remove. An empty
			// builder means no day matched.
			if (repeatText.length() > 1) {
				repeatText.delete(repeatText.length() - 2,
						repeatText.length());
			} else
				repeatText.append(context.getString(R.string.TEXT_NEVER));
		}
		return repeatText.toString();
	}

	/**
	 * With time true only the time is returned. Otherwise the medium date, a space, then the time.
	 * Both formats follow the device's locale and its 12 or 24 hour setting.
	 */
	public static String formatDateTime(Context context, long timeInMillis,
			boolean time) {

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeInMillis);
		java.text.DateFormat dateFormat;
		StringBuilder dateTime = new StringBuilder();
		if (!time) {
			dateFormat = android.text.format.DateFormat
					.getMediumDateFormat(context);
			dateTime.append(dateFormat.format(calendar.getTime()));
			dateTime.append(" ");
		}

		dateFormat = android.text.format.DateFormat.getTimeFormat(context);
		dateTime.append(dateFormat.format(calendar.getTime()));

		return dateTime.toString();
	}

	/**
	 * Mutates and returns the same calendar. When the stored value is missing, zero or negative,
	 * the calendar comes back unchanged.
	 */
	public static Calendar applyStoredTime(Context context, Calendar calendar,
			String key, boolean timeOnly) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		long timeInMillis = 0;
		try {
			// getLong throws when the key holds a value of another type. The handler then deletes
			// the key synchronously with commit, and timeInMillis stays 0.
			timeInMillis = sharedPreferences.getLong(key, 0);
		} catch (Exception ex) {
			// value stored under another type, drop the key
			sharedPreferences.edit().remove(key).commit();
		}

		if (timeInMillis > 0) {
			try {
				Calendar m = Calendar.getInstance();
				m.setTimeInMillis(timeInMillis);
				// With timeOnly true only the hour and minute are copied, so the stored time lands
				// on the calendar's existing date.
				if(!timeOnly) {
					calendar.set(Calendar.YEAR, m.get(Calendar.YEAR));
					calendar.set(Calendar.MONTH, m.get(Calendar.MONTH));
					calendar.set(Calendar.DAY_OF_MONTH,
							m.get(Calendar.DAY_OF_MONTH));
				}
				calendar.set(Calendar.HOUR_OF_DAY, m.get(Calendar.HOUR_OF_DAY));
				calendar.set(Calendar.MINUTE, m.get(Calendar.MINUTE));
				// Seconds are zeroed but milliseconds are left as they were in the passed
				// calendar.
				calendar.set(Calendar.SECOND, 0);
			} catch (Exception ex) {
			}
		}

		return calendar;
	}

	/**
	 * Activity.setTheme only affects views inflated afterwards, so this must be called before the
	 * activity sets its content.
	 */
	public static void applyTheme(Activity act) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(act);
		String value = sharedPreferences.getString("pkey_theme", "0");
		// A non-numeric pkey_theme value throws NumberFormatException out of this method.
		int themeId = Integer.parseInt(value);

		int theme = R.style.CusTheme_Green;
		switch (themeId) {
		// Every number other than the black and pink constants, including 0, selects the green
		// set.
		default:
			themeIndex = 0;
			theme = R.style.CusTheme_Green;
			tabBackground = R.drawable.tab_bg_green;
			actionBarTabBackground = R.drawable.actionbar_tab_bg_green;
			diagTopBackground = R.drawable.diag_top_transparent;
			diagBottomBackground = R.drawable.diag_bottom_transparent;
			diagFullBackground = R.drawable.diag_full_transparent;
			break;
		case Util.THEME_BLACK:
			themeIndex = 1;
			theme = R.style.CusTheme_Black;
			tabBackground = R.drawable.tab_bg_black;
			actionBarTabBackground = R.drawable.actionbar_tab_bg_black;
			diagTopBackground = R.drawable.diag_top_dark;
			diagBottomBackground = R.drawable.diag_bottom_dark;
			diagFullBackground = R.drawable.diag_full_dark;
			break;
		case Util.THEME_PINK:
			themeIndex = 2;
			theme = R.style.CusTheme_Pink;
			tabBackground = R.drawable.tab_bg_pink;
			actionBarTabBackground = R.drawable.actionbar_tab_bg_pink;
			diagTopBackground = R.drawable.diag_top_transparent;
			diagBottomBackground = R.drawable.diag_bottom_transparent;
			diagFullBackground = R.drawable.diag_full_transparent;
			break;
		}

		act.setTheme(theme);
	}

	/**
	 * Finishes the current instance and starts a fresh one of the same class. The new intent
	 * carries none of the old intent's extras.
	 */
	public static void restartActivity(Activity act, int extraCode) {
		Class<?> clazz = act.getClass();

		act.finish();
		Intent i = new Intent(act, clazz);
		act.startActivity(i);
	}

	public static void applyLocale(Context context) {

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Only the language comes from the preference, defaulting to en. Country and variant are
		// taken from the current default locale.
		String locale = sharedPreferences.getString(
				context.getString(R.string.PKEY_LOCALE), "en");
		// An empty stored value leaves the resources' configuration untouched.
		if (!locale.equals("")) {

			try {
				Locale loc = new Locale(locale, Locale.getDefault().getCountry(),
						Locale.getDefault().getVariant());
				Configuration config = new Configuration();
				config.locale = loc;
				// Updates only this context's resources. Any failure is swallowed, and the
				// previous locale stays.
				context.getResources().updateConfiguration(config,
						context.getResources().getDisplayMetrics());
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Deletes any row with profileId and then inserts a new one with the same _id, so calling it
	 * again resets the profile. The advanced-column values match the fallbacks in
	 * saveProfileFromPrefs, while data1 and data2 start true there instead of false.
	 */
	public static void createDefaultProfile(Context context, long profileId) {
		String sampleMessage = context
				.getString(R.string.AUTO_REPLY_MSG_DEFAULT);

		MyDatabase profileDb = new MyDatabase(context);
		profileDb.deletePrefProfile(profileId);

		ContentValues values = new ContentValues();
		values.put("_id", profileId);
		values.put("data1", trueString);
		values.put("data2", trueString);
		// Both reply message columns start with the same default text.
		values.put("data3", sampleMessage);
		values.put("data4", sampleMessage);
		values.put("data5", "0");
		values.put("data6", "0");
		values.put("data7", "0");
		values.put("data8", "0");
		values.put("data9", "0");
		values.put("data10", "0");
		values.put("data11", "0");
		values.put("data12", "All");
		values.put("data23", falseString);
		values.put("data24", falseString);
		values.put("data28", "None");
		values.put("data29", "");
		values.put("data30", "");
		values.put("data13", trueString);
		values.put("data14", trueString);
		values.put("data15", falseString);
		values.put("data16", trueString);
		values.put("data17", falseString);
		values.put("data18", falseString);
		values.put("data19", falseString);
		values.put("data20", "");
		values.put("data21", falseString);
		values.put("data22", "15000");
		values.put("data25", "");
		values.put("data26", falseString);
		values.put("data27", "");

		profileDb.insertPref(values);
		profileDb.close();
	}

	/**
	 * Looks up the profile's widget id and hands it to WidgetProfileUpdateService, with flag
	 * passed as call_from. If no profile row matches, widget id 0 is sent.
	 */
	public static void startWidgetUpdate(Context context, long profile_id,
			int flag) {
		int widgetId = 0;
		MyDatabase db = new MyDatabase(context);
		Cursor cursor = db.queryProfile("_id"
				+ " = " + profile_id, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			// column 6 holds the widget id
			widgetId = cursor.getInt(6);
		}

		if (cursor != null)
			cursor.close();

		if (db != null)
			db.close();

		Intent wdt = new Intent(context, WidgetProfileUpdateService.class);
		wdt.putExtra("call_from", flag);
		wdt.putExtra("appWdgId", widgetId);

		// From API 26 a background start must use startForegroundService, and the started service
		// then has to call startForeground within the system's time limit.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			context.startService(wdt);
		} else {
			context.startForegroundService(wdt);
		}
	}

    /**
     * Does nothing below API 26. The channel is registered with default importance and an empty
     * description.
     */
    public static void createNotificationChannel(Context context, String id, CharSequence cName ) {
        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(id, cName, importance);
            channel.setDescription("");
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
    
	public static void logDebug(String message) {
	}
	
	public static void logInfo(String message) {
	}
	
	public static void logError(String message) {
	}

    /**
     * Returns true once the parts are handed to SmsManager, not when they are delivered. The send
     * result for the whole message arrives through sentPI, on the last part only. Delivery intents
     * are null, so no delivery reports are requested. Any exception, such as a missing telephony
     * service, returns false.
     */
    public static boolean sendSms(Context context, String message, String phoneNumber, PendingIntent sentPI, int retry) {
    	
		SmsManager smsManager = SmsManager.getDefault();
	
		Intent intent = new Intent("com.valdafen.autosms.DUMMY_SENT");
		// The action and request code are fixed, so every call shares one broadcast PendingIntent
		// for the intermediate parts.
		PendingIntent dummySentPI = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Log.v("Util_SendSMS", Long.toString(System.currentTimeMillis()) + ":" + phoneNumber);
		
		try {
			ArrayList<String> parts = smsManager.divideMessage(message);
		
			TelephonyManager tm  = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			int phoneType = tm.getPhoneType();
			
			// Every phone type except CDMA, including none or SIP, takes the single multipart
			// call.
			if(phoneType!=TelephonyManager.PHONE_TYPE_CDMA) {
				AutoSmsUtil.logDebug("PhoneType GSM");
				ArrayList<PendingIntent> sentPIDs = new ArrayList<PendingIntent>();
				
				// Every part except the last shares dummySentPI. A one-part message gets a list
				// holding only sentPI.
				for(int i=0;i<parts.size()-1;i++) {
					sentPIDs.add(dummySentPI);
				}

				sentPIDs.add(sentPI);
				smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentPIDs, null);
			}
			else {
				AutoSmsUtil.logDebug("PhoneType CDMA, retry counter" + 0);
				// On CDMA each part goes out as its own text message. After the loop, i indexes
				// the last part, which is the one that carries sentPI.
				int i=0;
				for(;i<parts.size()-1;i++) {
					smsManager.sendTextMessage(phoneNumber, null, parts.get(i), dummySentPI, null);
				}

				smsManager.sendTextMessage(phoneNumber, null, parts.get(i), sentPI, null);
			}
		}
		catch(Exception ex) {
			AutoSmsUtil.logDebug(ex.toString());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Compares numbers by suffix: after separators are stripped, both are reversed and one must be
	 * a prefix of the other. For example, +1 555-123-4567 and 5551234567 strip to +15551234567 and
	 * 5551234567, and the shorter reversed string is a prefix of the longer, so they match. Any
	 * exception gives false.
	 */
	public static boolean phoneNumbersMatch(String phone1, String phone2) {
		try {
			String num1 = PhoneNumberUtils.stripSeparators(phone1);
			num1 = new StringBuffer(num1).reverse().toString();
			String num2 = PhoneNumberUtils.stripSeparators(phone2);
			num2 = new StringBuffer(num2).reverse().toString();
			
			if (num1.startsWith(num2) || num2.startsWith(num1)) {
				return true;
			}
		}
		catch(Exception ex) {
		}
		
		return false;
	}
	
	/**
	 * Uses querySmsInbox with 0, which selects every inbox row with a positive date sorted by _id
	 * ascending, so the last row holds the highest id. Returns 0 when the inbox is empty or the
	 * query fails.
	 */
	public static long getLastSmsId(Context context) {
		long lastSmsId = 0;
	
		Cursor cursor  = querySmsInbox(context, 0);
		if(cursor!=null) {
			if(cursor.getCount() > 0) {
				cursor.moveToLast();

				int idColumn	= cursor.getColumnIndex("_id");
				
				lastSmsId = cursor.getLong(idColumn);
			}
			
			cursor.close();
		}
	
		return lastSmsId;
	}

	/**
	 * Only values above 1 get the plural label, so 0 and negatives use the singular. The label is
	 * padded with a space on each side so it can sit between numbers.
	 */
	public static String getHoursText(Context context, int hours) {
		String strHours;
		if (hours > 1) {
			strHours = " " + context.getString(R.string.TEXT_HOURS) + " ";
		} else {
			strHours = " " + context.getString(R.string.TEXT_HOUR) + " ";
		}

		return strHours;
	}
	
	/**
	 * Reads the profile's pref row and copies each column into the preference key that
	 * saveProfileFromPrefs reads for the same dataN column. The index counter runs from 1 to 12
	 * for the auto reply block, then continues at 13 for the advanced block. Fixed positions 23 to
	 * 30 sit between and after these. If no row matches, preferences are left untouched.
	 */
	public static void loadProfileToPrefs(Context context, long lProfileId)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final Resources resources = context.getResources();
		SharedPreferences.Editor prefsEditor = prefs.edit();

		MyDatabase db = new MyDatabase(context);
		Cursor cursor = db
				.queryPref("_id"
						+ " = " + lProfileId,
						null, null,
						"_id");
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();

			// Load Auto Reply
			int index = 1;
			prefsEditor.putBoolean(resources.getString(R.string.PKEY_AUTO_RESPOND), Boolean.parseBoolean(cursor.getString(index++)));
			prefsEditor.putBoolean(resources.getString(R.string.PKEY_PHONE_RESPOND), Boolean.parseBoolean(cursor.getString(index++)));
			prefsEditor.putString(resources.getString(R.string.PKEY_REPLY_MSG), cursor.getString(index++));
			prefsEditor.putString(resources.getString(R.string.PKEY_REPLY_MSG_2), cursor.getString(index++));
			prefsEditor.putString(resources.getString(R.string.PKEY_RESPOND_FOR), cursor.getString(index++));

			// These four columns and the two int columns are parsed from text, so a non-numeric
			// value throws NumberFormatException.
			prefsEditor.putLong(resources.getString(R.string.PKEY_START_TIME),
					Long.parseLong(cursor.getString(index++)));
			prefsEditor.putLong(resources.getString(R.string.PKEY_END_TIME),
					Long.parseLong(cursor.getString(index++)));
			prefsEditor.putLong(
					resources.getString(R.string.PKEY_CALENDAR_START),
					Long.parseLong(cursor.getString(index++)));
			prefsEditor.putLong(
					resources.getString(R.string.PKEY_CALENDAR_END),
					Long.parseLong(cursor.getString(index++)));
			
			prefsEditor.putInt(resources.getString(R.string.PKEY_REPEAT),
					Integer.parseInt(cursor.getString(index++)));
			prefsEditor.putInt(resources.getString(R.string.PKEY_SELECT_TIME),
					Integer.parseInt(cursor.getString(index++)));

			prefsEditor.putString(resources.getString(R.string.PKEY_REPLY_LIST), cursor.getString(index++));
			// these auto reply columns sit after the advanced ones
			prefsEditor.putBoolean(resources.getString(R.string.PKEY_INCLUDE_LOCATION), Boolean.parseBoolean(cursor.getString(23)));
			prefsEditor.putBoolean(resources.getString(R.string.PKEY_PROFILE_SMS_AUTO_READING),  Boolean.parseBoolean(cursor.getString(24)));
			prefsEditor.putString(resources.getString(R.string.PKEY_NO_REPLY_LIST), cursor.getString(28));
			prefsEditor.putString(resources.getString(R.string.PKEY_MATCH_KEYWORD), cursor.getString(29));
			prefsEditor.putString(resources.getString(R.string.PKEY_NO_MATCH_KEYWORD), cursor.getString(30));

			// Load Advanced
			prefsEditor.putBoolean(resources.getString(R.string.PKEY_SENT_NOTI), Boolean.parseBoolean(cursor.getString(index++)));
			prefsEditor.putBoolean(resources.getString(R.string.PKEY_SAVE_SENT_MSG), Boolean.parseBoolean(cursor.getString(index++)));
			prefsEditor.putBoolean(resources.getString(R.string.PKEY_USE_DIFF_MSG), Boolean.parseBoolean(cursor.getString(index++)));
			prefsEditor.putBoolean(resources.getString(R.string.PKEY_QUICK_MSG), Boolean.parseBoolean(cursor.getString(index++)));
			prefsEditor.putBoolean(resources.getString(R.string.PKEY_REPLY_ONCE), Boolean.parseBoolean(cursor.getString(index++)));
			prefsEditor.putBoolean(resources.getString(R.string.PKEY_SILENT_MODE), Boolean.parseBoolean(cursor.getString(index++)));
			prefsEditor.putBoolean(resources.getString(R.string.PKEY_IGNORE_NUMBER), Boolean.parseBoolean(cursor.getString(index++)));
			prefsEditor.putString(resources.getString(R.string.PKEY_IGNORE_NUMBER_LIST), cursor.getString(index++));
			prefsEditor.putBoolean(resources.getString(R.string.PKEY_NOREPLY_READ_MSG), Boolean.parseBoolean(cursor.getString(index++)));
			prefsEditor.putString(resources.getString(R.string.PKEY_AUTORESPOND_DELAY), cursor.getString(index++));
			prefsEditor.putString(resources.getString(R.string.PKEY_EXCLUDE_SILENT_MODE), cursor.getString(25));
			
			prefsEditor.putBoolean(resources.getString(R.string.PKEY_HANG_UP_CALL), Boolean.parseBoolean(cursor.getString(26)));
			prefsEditor.putString(resources.getString(R.string.PKEY_EXCLUDE_HANG_UP), cursor.getString(27));
			
			// The name comes from the profile table through getProfileName, not from the pref row.
			prefsEditor.putString(resources.getString(R.string.PKEY_PROFILE_NAME), db.getProfileName(lProfileId));

			// Save changes to preferences
			prefsEditor.commit();
			
			if (cursor != null)
				cursor.close();

			if (db != null)
				db.close();
		} else {
			if (cursor != null)
				cursor.close();

			if (db != null)
				db.close();
		}
		
	}
	
	// callFrom: Util.SAVE_ALL saves all, SAVE_SETUP the auto reply part, SAVE_OPTION the advanced part
	public static void saveProfileFromPrefs(Context context, long profileId, int callFrom) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final Resources resources = context.getResources();
		MyDatabase db = new MyDatabase(context);
		
		ContentValues values = new ContentValues();
				
		// Only SAVE_ALL, SAVE_SETUP or SAVE_OPTION fills in any columns. The profile name is updated
		// only with the auto reply part.
		if (callFrom == Util.SAVE_SETUP || callFrom == Util.SAVE_ALL) {
			values.put("data1", Boolean.toString(prefs.getBoolean(resources.getString(R.string.PKEY_AUTO_RESPOND), false)));
			values.put("data2", Boolean.toString(prefs.getBoolean(resources.getString(R.string.PKEY_PHONE_RESPOND), false)));
			values.put("data3", prefs.getString(resources.getString(R.string.PKEY_REPLY_MSG), context.getString(R.string.AUTO_REPLY_MSG_DEFAULT)));
			values.put("data4", prefs.getString(resources.getString(R.string.PKEY_REPLY_MSG_2), context.getString(R.string.AUTO_REPLY_MSG_DEFAULT)));
			values.put("data5", prefs.getString(resources.getString(R.string.PKEY_RESPOND_FOR), "0"));
			values.put("data6", Long.toString(prefs.getLong(resources.getString(R.string.PKEY_START_TIME), 0)));
			values.put("data7", Long.toString(prefs.getLong(resources.getString(R.string.PKEY_END_TIME), 0)));
			values.put("data8", Long.toString(prefs.getLong(resources.getString(R.string.PKEY_CALENDAR_START), 0)));
			values.put("data9", Long.toString(prefs.getLong(resources.getString(R.string.PKEY_CALENDAR_END), 0)));
			values.put("data10", Integer.toString(prefs.getInt(resources.getString(R.string.PKEY_REPEAT), 0)));
			values.put("data11", Integer.toString(prefs.getInt(resources.getString(R.string.PKEY_SELECT_TIME), 0)));
			values.put("data12", prefs.getString(resources.getString(R.string.PKEY_REPLY_LIST), "All"));
			values.put("data23", Boolean.toString(prefs.getBoolean(resources.getString(R.string.PKEY_INCLUDE_LOCATION), false)));
			values.put("data24", Boolean.toString(prefs.getBoolean(resources.getString(R.string.PKEY_PROFILE_SMS_AUTO_READING), false)));
			values.put("data28", prefs.getString(resources.getString(R.string.PKEY_NO_REPLY_LIST), "None"));
			values.put("data29", prefs.getString(resources.getString(R.string.PKEY_MATCH_KEYWORD), ""));
			values.put("data30", prefs.getString(resources.getString(R.string.PKEY_NO_MATCH_KEYWORD), ""));
			db.updateProfileName(profileId, prefs.getString(resources.getString(R.string.PKEY_PROFILE_NAME), ""));
		}
		
		if (callFrom == Util.SAVE_OPTION || callFrom == Util.SAVE_ALL) {
			values.put("data13", Boolean.toString(prefs.getBoolean(resources.getString(R.string.PKEY_SENT_NOTI), true)));	        	
		    values.put("data14", Boolean.toString(prefs.getBoolean(resources.getString(R.string.PKEY_SAVE_SENT_MSG), true)));
		    values.put("data15", Boolean.toString(prefs.getBoolean(resources.getString(R.string.PKEY_USE_DIFF_MSG), false)));
		    values.put("data16", Boolean.toString(prefs.getBoolean(resources.getString(R.string.PKEY_QUICK_MSG), true)));
		    values.put("data17", Boolean.toString(prefs.getBoolean(resources.getString(R.string.PKEY_REPLY_ONCE), false)));
		    values.put("data18", Boolean.toString(prefs.getBoolean(resources.getString(R.string.PKEY_SILENT_MODE), false)));
		    values.put("data19", Boolean.toString(prefs.getBoolean(resources.getString(R.string.PKEY_IGNORE_NUMBER), false)));
			values.put("data20", prefs.getString(resources.getString(R.string.PKEY_IGNORE_NUMBER_LIST), ""));
			values.put("data21", Boolean.toString(prefs.getBoolean(resources.getString(R.string.PKEY_NOREPLY_READ_MSG), false)));
			values.put("data22", prefs.getString(resources.getString(R.string.PKEY_AUTORESPOND_DELAY), "15000"));
			values.put("data25", prefs.getString(resources.getString(R.string.PKEY_EXCLUDE_SILENT_MODE), ""));

			values.put("data26", Boolean.toString(prefs.getBoolean(resources.getString(R.string.PKEY_HANG_UP_CALL), false)));
			values.put("data27", prefs.getString(resources.getString(R.string.PKEY_EXCLUDE_HANG_UP), ""));				
		}

		// When callFrom is none of the three constants, values is empty and updatePref receives no
		// columns.
		db.updatePref(profileId, values);
		db.close();
	}
	
	/**
	 * Same approach as getLastSmsId but on the MMS inbox. Returns 0 when it is empty or the query
	 * fails.
	 */
	public static long getLastMmsId(Context context) {
		long lastId = 0;
	
		Cursor cursor  = queryMmsInbox(context, 0);
		if(cursor!=null) {
			if(cursor.getCount() > 0) {
				cursor.moveToLast();
				lastId = cursor.getLong(cursor.getColumnIndex("_id"));
			}
			
			cursor.close();
		}
	
		return lastId;
	}
	
	/**
	 * lastId is compared with the date column, not with _id. 0 selects every row but projects only
	 * _id, which is enough for getLastSmsId. Any other value also projects address, body, date and
	 * read. The caller owns the returned cursor and must close it. null means the query threw.
	 */
	public static Cursor querySmsInbox(Context context, long lastId) {
		final Uri uri = Uri.parse("content://sms/inbox");
		String[] whereArgs;
		String[] projection;
		if (lastId == 0L) {
			projection = new String[] { "_id"};
		} else {
			projection = new String[] { "_id", "address", "body", "date", "read" };
		}
		String whereClause = "date > ?";
		try {
			whereArgs = new String[] {Long.toString(lastId)};
			return context.getContentResolver().query(uri, projection, whereClause, whereArgs, "_id ASC");
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Same rule as getHoursText: above 1 takes the plural, and the label is padded with spaces.
	 */
	public static String getMinutesText(Context context, int minutes) {
		String strMinutes;
		if (minutes > 1) {
			strMinutes = " " + context.getString(R.string.TEXT_MINS) + " ";
		} else {
			strMinutes = " " + context.getString(R.string.TEXT_MIN) + " ";
		}

		return strMinutes;
	}

	/**
	 * Request code 21 keeps this PendingIntent separate from the one in buildReplyNotification,
	 * which uses 0 with the same target. On API 26 and later, the FOREGROUNDSERVICE channel must
	 * be registered first.
	 */
	public static Notification buildForegroundNotification(Context context) {
		Intent notificationIntent = new Intent(context, ItemListActivity.class);
		notificationIntent.putExtra("fragment_name", "rply");
		PendingIntent contentIntent = PendingIntent.getActivity(context, 21, notificationIntent, 0);

		String title = context.getString(R.string.app_name);

		return new NotificationCompat.Builder(context, "FOREGROUNDSERVICE")
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText("AutoSMS Background Service.")
				.setStyle(new NotificationCompat.BigTextStyle().bigText("AutoSMS Background Service."))
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
	}
	
	/**
	 * Mirrors querySmsInbox: 0 projects only _id, and any other value also projects date and read.
	 * The caller closes the returned cursor, and null means the query failed.
	 */
	@SuppressLint("NewApi")
	public static Cursor queryMmsInbox(Context context, long lastId) {

		Uri uri = Telephony.Mms.Inbox.CONTENT_URI;
		logDebug(uri.toString());
		String[] whereArgs;
		String[] projection;
		
		if(lastId==0) {
			projection = new String[] { "_id"};
		}
		else {
			projection = new String[] { "_id", "date", "read" };
		}

		String whereClause = "date > ?";
		
		try {
			// MMS dates are stored in seconds
			whereArgs = new String[] {Long.toString(lastId/1000)};
			return context.getContentResolver().query(uri, projection, whereClause, whereArgs, "_id ASC");
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	@SuppressLint("NewApi")
	public static String getMmsAddress(Context context, long mmsId) {
		String address = "";
		Cursor cursor = null;
		
		try {
			Uri uri = Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, Long.toString(mmsId));
			uri = Uri.withAppendedPath(uri, "addr");
			logDebug(uri.toString());

			String[] projection = new String[] {"address"};
			String whereClause = "msg_id = ? AND type = 137";
			String[] whereArgs = new String[] {Long.toString(mmsId)};

			cursor = context.getContentResolver().query(uri, projection, whereClause, whereArgs, null);

			if(cursor!=null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				
				address = cursor.getString(0);
			}
			
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		if(cursor!=null) {
			cursor.close();
		}
		
		logDebug("MmsAddress : " + address);
		return address;
	}
	
	@SuppressLint("NewApi")
	public static String getMmsText(Context context, long mmsId) {
		String text = "";
		Cursor cursor = null;
		
		try {
			Uri uri = Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, Long.toString(mmsId));
			uri = Uri.withAppendedPath(uri, "part");
			logDebug(uri.toString());

			String[] projection = new String[] {"text"};
			String whereClause = "mid = ? AND ct = ? ";
			String[] whereArgs = new String[] {Long.toString(mmsId), "text/plain"};

			cursor = context.getContentResolver().query(uri, projection, whereClause, whereArgs, "seq ASC");

			if(cursor!=null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// The do-while reads the first row before moveToNext is called, so a single part
				// is still appended once.
				do {
					text += cursor.getString(0);
				} while(cursor.moveToNext());
			} else {
				text = "";
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		if(cursor!=null) {
			cursor.close();
		}
		
		logDebug("MmsAddress : " + text);
		return text;
	}
}
