/*
 * Settings screen for SMS forwarding. It loads its preferences from XML and fills the forward-list
 * choice with fixed resource entries followed by groups from the database. It keeps the summaries
 * of the list and destination-number preferences current in both onResume and onPreferenceChange.
 * The two checkboxes drive an ongoing status bar notification through the static showNotification,
 * which is shown only when forwarding and the notification option are both on. The sp field holds
 * the default shared preferences that these methods read.
 */
package com.valdafen.autosms.forwarder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.animation.LayoutAnimationController;

import com.valdafen.autosms.Ani;
import com.valdafen.autosms.Consts;
import com.valdafen.autosms.MainActivity;
import com.valdafen.autosms.MyDatabase;
import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;

public class ForwarderPref extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener
{
	private Context ct;
	private android.content.SharedPreferences sp;
	private CheckBoxPreference cbForwardSms, cbShowFwdNoti;
	private ListPreference lstForwardList;
	private EditTextPreference edtDestinationNum;
	private LayoutAnimationController listLayoutAniController;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Util.onActivityCreateSetTheme(this);
		Util.setLocale(getBaseContext());

		this.addPreferencesFromResource(R.xml.forward_pref);
		setContentView(R.layout.autosmspref_layout);

		ct = this;
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		cbForwardSms = (CheckBoxPreference) findPreference(getString(R.string.PKEY_FORWARD_SMS));
		cbForwardSms.setOnPreferenceChangeListener(this);

		cbShowFwdNoti = (CheckBoxPreference) findPreference(getString(R.string.PKEY_SHOW_FWD_NOTI));
		cbShowFwdNoti.setOnPreferenceChangeListener(this);

		lstForwardList = (ListPreference) findPreference(getString(R.string.PKEY_FORWARD_LIST));
		lstForwardList.setOnPreferenceChangeListener(this);

		setEntriesForForwardList();

		edtDestinationNum = (EditTextPreference) findPreference(getString(R.string.PKEY_FORWARD_NUM));
		edtDestinationNum.setOnPreferenceChangeListener(this);

		listLayoutAniController = Ani.getListLayoutAniController();

	}

	/**
	 * Builds parallel label and value arrays. The fixed entries come first, then one entry per
	 * group row, with column 1 as the label and column 0 as the value. For example, 2 fixed
	 * entries and 3 groups give 5 slots, with the groups in slots 2 to 4.
	 */
	private void setEntriesForForwardList()
	{
		MyDatabase mDB = new MyDatabase(this);
		Cursor c = mDB.queryGroup(null, null, null);

		String[] tmpentries = getResources().getStringArray(
				R.array.listForForward);
		String[] tmpentriesVal = getResources().getStringArray(
				R.array.listForForwardValues);
		
		int iFixed = tmpentries.length;
		// The array size comes from the cursor count, so the value array resource must have at
		// least as many items as the label array.
		int iSize = iFixed + c.getCount();
		String[] entries = new String[iSize];
		String[] entriesVal = new String[iSize];
		int i = 0;

		// copy fixed value
		for (; i < iFixed; i++)
		{
			entries[i] = tmpentries[i];
			entriesVal[i] = tmpentriesVal[i];
		}

		try
		{
			if (c.moveToFirst())
			{
				i = iFixed;
				do
				{
					entries[i] = c.getString(1);
					entriesVal[i] = c.getString(0);

					i++;

				} while (c.moveToNext() && i < iSize);
			}

		}
		catch (Exception e)
		{

		}
		finally
		{
			// The cursor and database are closed even when reading a row throws.
			if (c != null)
				c.close();
			if (mDB != null)
				mDB.close();
		}

		lstForwardList.setEntries(entries);
		lstForwardList.setEntryValues(entriesVal);

	}

	@Override
	public void onResume()
	{
		// When no list value has been saved yet, "All" is looked up to build the summary.
		String lstVal = sp.getString(getString(R.string.PKEY_FORWARD_LIST),
				"All");
		lstForwardList.setSummary(getSummaryForForwardList(lstVal));

		String sDestNum = sp.getString(getString(R.string.PKEY_FORWARD_NUM),
				"");
		// An empty destination number shows the generic hint instead of a blank summary.
		if (sDestNum.equals(""))
		{
			edtDestinationNum.setSummary(getString(R.string.PSUM_FORWARD_NUM));
		}
		else
		{
			edtDestinationNum.setSummary(sDestNum);
		}

		getListView().setLayoutAnimation(listLayoutAniController);

		super.onResume();

	}

	/**
	 * The new value has not been saved when this runs. The changed checkbox is therefore read from
	 * val, while the other one is read from sp. Returning true lets every change be stored.
	 */
	public boolean onPreferenceChange(Preference pref, Object val)
	{
		if (pref == cbForwardSms)
		{
			boolean bChecked = (Boolean) val;

			// The notification option defaults to on, so turning forwarding on shows the
			// notification unless the user has switched it off.
			boolean bShowNoti = sp.getBoolean(
					ct.getString(R.string.PKEY_SHOW_FWD_NOTI), true);

			if (bChecked)
			{
				if (bShowNoti)
					showNotification(ct, true);
			}
			else
			{

				showNotification(ct, false);
			}
		}
		else if (pref == cbShowFwdNoti)
		{
			boolean bChecked = (Boolean) val;
			if (bChecked)
			{
				// Forwarding defaults to off, so enabling the notification option alone does not
				// show anything.
				boolean bFwdSms = sp.getBoolean(
						ct.getString(R.string.PKEY_FORWARD_SMS), false);

				if (bFwdSms)
					showNotification(ct, true);
			}
			else
			{
				showNotification(ct, false);
			}

		}
		else if (pref == lstForwardList)
		{
			lstForwardList.setSummary(getSummaryForForwardList(val.toString()));
		}
		else if (pref == edtDestinationNum)
		{
			String newVal = val.toString();
			if (newVal.equals(""))
			{
				edtDestinationNum
						.setSummary(getString(R.string.PSUM_FORWARD_NUM));
			}
			else
			{
				edtDestinationNum.setSummary(newVal);
			}
		}

		return true;

	}

	/**
	 * Shows or removes the forwarding notification under the single id Consts.NOTI_FORWARD_SN.
	 * Showing it again replaces the earlier one, and cancel removes that same one.
	 */
	public static void showNotification(Context context, boolean bShow)
	{
		android.content.SharedPreferences spref = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (bShow)
		{

			CharSequence csTickerText = context
					.getString(R.string.TEXT_Forward_SMS_Enabled);

			Notification notification = new Notification(
					R.drawable.ic_stat_forward, csTickerText,
					System.currentTimeMillis());
			// Keep the notification shown while forwarding is on
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.number = 0;

			Intent notificationIntent = new Intent(context, MainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, 0);

			// With no number saved, the content text is the "Forward to" string followed by a
			// trailing space.
			String sDestNum = spref.getString(
					context.getString(R.string.PKEY_FORWARD_NUM), "");

			CharSequence noti_Title = csTickerText, noti_content_text = context
					.getString(R.string.TEXT_Forward_to) + " " + sDestNum;
			notification.setLatestEventInfo(context, noti_Title,
					noti_content_text, contentIntent);

			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			mNotificationManager.notify(Consts.NOTI_FORWARD_SN, notification);
		}
		else
		{
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(Consts.NOTI_FORWARD_SN);
		}

	}

	/**
	 * Maps a stored value to its display label. If findIndexOfValue finds no match it returns -1,
	 * the array access throws, and the raw value is returned instead. For example, "All" with no
	 * matching entry produces the summary "All".
	 */
	private String getSummaryForForwardList(String val)
	{
		CharSequence[] csEntry = lstForwardList.getEntries();
		String retString;

		int idx = lstForwardList.findIndexOfValue(val);

		try
		{
			retString = csEntry[idx].toString();
		}
		catch (Exception e)
		{
			retString = val;
		}

		return retString;
	}

}
