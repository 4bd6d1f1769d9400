/*
 * Builds and drives the settings screen for SMS forwarding. onResume calls refreshListView, which
 * loads the forward-filter choices from fixed resources plus database groups, rebuilds the static
 * PrefListData list and binds a new adapter whose selection callback comes back to OnItemSeleted.
 * Taps are routed by item category either to checkbox handlers, which toggle an ongoing status
 * notification and record a starting point, or to dialogs that edit the forward number and filter.
 * Each dialog writes straight to the default SharedPreferences and then calls refreshListView so
 * the summaries show the stored values. The items and itemsVal arrays are parallel and must be
 * filled before any position or summary lookup.
 */
package com.valdafen.autosms.forwarder.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.valdafen.autosms.Consts;
import com.valdafen.autosms.MyDatabase;
import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;
import com.valdafen.autosms.main.ItemListActivity;
import com.valdafen.autosms.pref.PrefListData;

public class ForwarderPrefFragment extends Fragment implements PrefListData.OnPrefItemSelectedListener {
	
	/**
	 * Request code shared with InputForwardNumberDialog, which launches the contact picker with it
	 * and accepts a result only when the code matches.
	 */
	public static final int FWD_NUM_REQUEST_CODE = 20;

	private final boolean D = false;
	private SharedPreferences sp;

	private String PKEY_FORWARD_SMS;
	private String PKEY_SHOW_FWD_NOTI;
	private String PKEY_FORWARD_NUM;
	private String PKEY_FORWARD_LIST;
	private String PKEY_PREFIX_SENDER;

	EditText etMessage;
	private Context ct;

	/**
	 * Preference key the open dialog writes to; it is set just before each dialog is shown and
	 * read later in that dialog's click listener.
	 */
	String keyForDlg;
	int position;
	/**
	 * Labels of the forward-filter choices, index-aligned with itemsVal, which holds the value
	 * stored in preferences for each label.
	 */
	CharSequence[] items;
	CharSequence[] itemsVal;
	private ListView listView;
	
	private InputForwardNumberDialog inputFwdNumDialog;
	
	private Activity mActivity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActivity = getActivity();

		// The base context is kept for preferences, the database, notifications and for starting
		// activities from dialog callbacks.
		ct = getActivity().getBaseContext();
		sp = PreferenceManager.getDefaultSharedPreferences(ct);

		// Keys come from string resources, so this screen, the number dialog and the static
		// notification method all read and write the same preference names.
		PKEY_FORWARD_SMS = getString(R.string.PKEY_FORWARD_SMS);
		PKEY_SHOW_FWD_NOTI = getString(R.string.PKEY_SHOW_FWD_NOTI);
		PKEY_FORWARD_NUM = getString(R.string.PKEY_FORWARD_NUM);
		PKEY_FORWARD_LIST = getString(R.string.PKEY_FORWARD_LIST);
		PKEY_PREFIX_SENDER = getString(R.string.PKEY_PREFIX_SENDER);

	}

	private void createPrefListData() {
		// PrefListData holds its items statically, so it is cleared first; otherwise each refresh
		// would append a second copy of every row.
		PrefListData.clearItem();

		// CATEGORY - Service option category
		PrefListData.addItem(new PrefListData.PrefListItem(0, null, "",
				getString(R.string.PCAT_SERVICE), null, 0, false));

		// OnItemSeleted sends categories 2 and 3 to the checkbox handler and category 1 to a
		// dialog; category 0 rows have no key and are ignored.
		PrefListData.addItem(new PrefListData.PrefListItem(3, PKEY_FORWARD_SMS, "false",
				getString(R.string.PTIT_FORWARD_SMS), getString(R.string.PSUM_FORWARD_SMS), 0, false));

		PrefListData.addItem(new PrefListData.PrefListItem(0, null, "",
				getString(R.string.TEXT_Forward_to), null, 0, false));

		// The summary shows the stored numbers, falling back to the hint text when nothing has
		// been saved.
		PrefListData.addItem(new PrefListData.PrefListItem(1, PKEY_FORWARD_NUM, "",
				getString(R.string.PTIT_FORWARD_NUM), 
				sp.getString(PKEY_FORWARD_NUM, "").equals("") ? getString(R.string.PSUM_FORWARD_NUM) : sp.getString(PKEY_FORWARD_NUM, ""),
				0, false));

		// CATEGORY - FORWARD FILTER CATEGORY
		PrefListData.addItem(new PrefListData.PrefListItem(0, null, "",
				getString(R.string.PCAT_FORWARD_FILTER), null, 0, false));

		// SCREEN
		PrefListData.addItem(new PrefListData.PrefListItem(1, PKEY_FORWARD_LIST, "All",
				getString(R.string.PTIT_FORWARD_LIST), getForwardListSummary(), 0, false));

		// CATEGORY - NOTIFICATION SETTINGS CATEGORY
		PrefListData.addItem(new PrefListData.PrefListItem(0, null, "",
				getString(R.string.PCAT_NOTIFICATION_SETTING), null, 0, false));

		// CHECKBOX
		PrefListData.addItem(new PrefListData.PrefListItem(2, PKEY_SHOW_FWD_NOTI, "true",
				getString(R.string.PTIT_SHOW_FWD_NOTI), getString(R.string.PSUM_SHOW_FWD_NOTI), 0, false));

		PrefListData.addItem(new PrefListData.PrefListItem(0, null, "",
				getString(R.string.TEXT_OPTIONS), null, 0, false));

		PrefListData.addItem(new PrefListData.PrefListItem(2, PKEY_PREFIX_SENDER, "true",
				getString(R.string.PTIT_PREFIX_SENDER), getString(R.string.PSUM_PREFIX_SENDER), 0, false));
	}
	
	/**
	 * Returns the label of the stored filter choice, or an empty string when the stored value
	 * matches no current entry, such as a group no longer in the database. It needs items already
	 * filled by getEntriesForForwardList.
	 */
	private String getForwardListSummary(){
		String retval = "";
		
		int pos = getForwardListItemPosition(PKEY_FORWARD_LIST); 
		if(pos != -1){
			retval = items[pos].toString();
		}
		
		return retval;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Theme and locale are applied before inflating so the layout picks them up.
		Util.onActivityCreateSetTheme(getActivity());
		Util.setLocale(ct);

		View v = inflater.inflate(R.layout.pref_list_layout, null);

		// Kept for refreshListView, which runs from onResume after this view exists.
		listView = (ListView) v.findViewById(R.id.listView1);
		
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		
		refreshListView();
	}

	/**
	 * Order matters: the filter entries must be loaded before createPrefListData, because the
	 * filter summary looks its label up in items.
	 */
	void refreshListView() {
		getEntriesForForwardList();
		createPrefListData();
		PrefListData.PrefListAdapter adp = new PrefListData.PrefListAdapter(getActivity());
		PrefListData.setOnPrefItemSelectedListener(this);
		listView.setAdapter(adp);
	}

	@Override
	public void OnItemSeleted(View v, PrefListData.PrefListItem item, boolean value) {
		switch (item.category) {
		case 2:
			checkboxPrefOnItemClick(item, value);
			break;

		case 1:
			screenPrefOnItemClick(item);
			break;
			
		case 3:
			checkboxPrefOnItemClick(item, value);
			break;

		default:
			break;
		}
	}

	private void screenPrefOnItemClick(PrefListData.PrefListItem item) {
		if (item.key.equals(PKEY_FORWARD_NUM)) {
			showDialog();
		} else if (item.key.equals(PKEY_FORWARD_LIST)) {
			showForwardListDlg(mActivity, item.key);
		}
	}

	private void checkboxPrefOnItemClick(PrefListData.PrefListItem item, boolean checked) {
		if (item.key.equals(PKEY_FORWARD_SMS)) {
			// Read with default true, the same default the notification row uses, so an untouched
			// setting counts as on.
			boolean bShowNoti = sp.getBoolean(PKEY_SHOW_FWD_NOTI, true);
			// On enabling, the current time and the newest SMS and MMS ids are stored under fixed
			// keys, each with its own commit.
			if (checked) {
				// save current time for forward sms
				sp.edit().putLong("pkey_fwd_last_datetime", System.currentTimeMillis()).commit();

				// save last SMS id
				sp.edit().putLong("pkey_fwd_lastSmsId", Util.getLastSmsId(ct)).commit();
				// save last MMS id
				sp.edit().putLong("pkey_fwd_lastMmsId", Util.getLastMmsId(ct)).commit();

				// show notification if needed
				if (bShowNoti) {
					showNotification(ct, true);
				}
			} else {
				// cancel notification
				showNotification(ct, false);
			}

		} else if (item.key.equals(PKEY_SHOW_FWD_NOTI)) {
			// check if notification should be shown
			if (checked) {
				// only show it while forwarding is enabled
				boolean bFwdSms = sp.getBoolean(PKEY_FORWARD_SMS, false);
				if (bFwdSms) {
					showNotification(ct, true);
				}
			} else {
				// hide noti
				showNotification(ct, false);
			}
		}
	}

	/**
	 * Static so other code can restore or remove the status notification with just a Context. It
	 * always uses id Consts.NOTI_FORWARD_SN, so showing again replaces the earlier notification
	 * and cancel removes it.
	 */
	@SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi" })
	public static void showNotification(Context context, boolean bShow) {
		SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(context);

		if (bShow) {
			// Set the ticker text
			CharSequence notiTickerText = context.getString(R.string.TEXT_Forward_SMS_Enabled);

			Intent notificationIntent = new Intent(context, ItemListActivity.class);
			notificationIntent.putExtra("fragment_name", "fwd"); // details screen
			// FLAG_UPDATE_CURRENT with the fixed request code 1 makes an existing pending intent
			// take the new extras instead of keeping the old ones.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 1, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			CharSequence notiContentTitle = notiTickerText;
			String sDestNum = spref.getString(context.getString(R.string.PKEY_FORWARD_NUM), "");
			// Shows the destination numbers as stored; with none saved the text is just the label
			// followed by a space.
			CharSequence notiContentText = context.getString(R.string.TEXT_Forward_to) + " " + sDestNum;

			Notification notification;
			// Before Honeycomb the builder is not available, so the notification is assembled by
			// hand; both branches make it ongoing so the user cannot clear it.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				notification = new Notification(R.drawable.ic_stat_forward, notiTickerText, System.currentTimeMillis());
				notification.flags |= Notification.FLAG_NO_CLEAR;
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
				notification.number = 0;
				notification.setLatestEventInfo(context, notiContentTitle, notiContentText, contentIntent);
			} else {
				Notification.Builder notificationBuilder = new Notification.Builder(context)
						.setContentTitle(notiContentTitle).setContentText(notiContentText)
						.setSmallIcon(R.drawable.ic_stat_forward).setContentIntent(contentIntent)
						.setTicker(notiTickerText).setAutoCancel(false).setOngoing(true);

				notification = notificationBuilder.getNotification();
			}

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(Consts.NOTI_FORWARD_SN, notification);

		} else {
			// cancel notification
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(Consts.NOTI_FORWARD_SN);
		}
	}

	private void showInputForwardNumbersDlg(Activity activity, String key) {
		keyForDlg = key;
		View view = View.inflate(activity, R.layout.msg_template_dialog_layout, null);
		etMessage = (EditText) view.findViewById(R.id.etMyCustPrefText);
		etMessage.setMinLines(3);
		etMessage.setText(sp.getString(key, ""));
		etMessage.setInputType(InputType.TYPE_CLASS_PHONE);
		etMessage.setHint(R.string.TEXT_FWD_NUM_HINT);

		AlertDialog.Builder alb = new AlertDialog.Builder(activity);
		alb.setTitle(R.string.PTIT_FORWARD_NUM);
		alb.setView(view);

		alb.setPositiveButton(R.string.TEXT_OK, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				sp.edit().putString(keyForDlg, etMessage.getText().toString()).commit();
				refreshListView();
			}
		});

		alb.setNegativeButton(R.string.TEXT_CANCEL, null);
		alb.create().show();
	}
	
	/**
	 * Sets this fragment as the target with FWD_NUM_REQUEST_CODE so the dialog can call
	 * refreshListView on it, and keeps the dialog for onActivityResult to forward to.
	 */
	void showDialog() {
        // Create and show the dialog.
         inputFwdNumDialog = new InputForwardNumberDialog();
        inputFwdNumDialog.setTargetFragment(this, FWD_NUM_REQUEST_CODE);
        inputFwdNumDialog.show(getFragmentManager(), "dialog");
    }

	/**
	 * Entries are reloaded so groups added since the last refresh appear; position may be -1,
	 * which shows no choice checked.
	 */
	private void showForwardListDlg(Activity activity, String key) {
		keyForDlg = key;
		getEntriesForForwardList();
		position = getForwardListItemPosition(keyForDlg);

		AlertDialog.Builder alb = new AlertDialog.Builder(activity);
		alb.setSingleChoiceItems(items, position, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String value = itemsVal[which].toString();

				// The trailing add-group entry is an action rather than a value: it opens the
				// group screen and leaves the dialog open without saving anything.
				if (value.equals("LIST_ENTRY_ADD_GROUP")) {

					// FLAG_ACTIVITY_NEW_TASK is needed because ct is not an Activity context.
					Intent intent = new Intent(ct, ItemListActivity.class).putExtra("fragment_name", "grptpl")
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					ct.startActivity(intent);

				} else {
					// Any other choice is stored and the list is rebuilt so the filter summary
					// changes.
					sp.edit().putString(keyForDlg, value).commit();
					dialog.dismiss();
					refreshListView();
				}
			}
		});

		alb.setTitle(R.string.PTIT_FORWARD_LIST);
		alb.setNegativeButton(R.string.TEXT_CANCEL, null);
		alb.create().show();
	}

	/**
	 * Linear search of itemsVal for the stored value, which defaults to "All"; returns the first
	 * matching index, or -1 when none matches.
	 */
	private int getForwardListItemPosition(String key) {
		int retVal = -1;
		String currentItem = sp.getString(key, "All");
		for (int i = 0; i < items.length; i++) {
			if (itemsVal[i].equals(currentItem)) {
				retVal = i;
				break;
			}
		}
		return retVal;
	}

	/**
	 * Fills items and itemsVal with the fixed resource entries, then one entry per group row
	 * (column 1 as label, column 0 as value), then one add-group entry. Example: 2 fixed entries
	 * and 3 groups give size 6, groups at 2 to 4 and add-group at 5; the loop bound iSize - 1
	 * keeps that last slot free.
	 */
	private void getEntriesForForwardList() {
		MyDatabase mDB = new MyDatabase(ct);

		Cursor c = mDB.queryGroup(null, null, null);

		String[] tmpentries = getResources().getStringArray(R.array.listForForward);
		String[] tmpentriesVal = getResources().getStringArray(R.array.listForForwardValues);

		int iFixed = tmpentries.length;
		int iSize = c.getCount() + iFixed + 1;
		String[] entries = new String[iSize];
		String[] entriesVal = new String[iSize];

		for (int i = 0; i < iFixed; i++) {
			entries[i] = tmpentries[i];
			entriesVal[i] = tmpentriesVal[i];
		}

		try {
			if (c.moveToFirst()) {
				int i = iFixed;
				do {
					entries[i] = c.getString(1);
					entriesVal[i] = c.getString(0);
					i++;
				} while (c.moveToNext() && i < iSize - 1);
			}
		} catch (Exception e) {
			// keep the entries read so far
		} finally {
			if (c != null) {
				c.close();
			}
			if (mDB != null) {
				mDB.close();
			}
		}

		String addGroup = getString(R.string.TEXT_Add_Group) + "...";
		entries[iSize - 1] = addGroup;
		entriesVal[iSize - 1] = "LIST_ENTRY_ADD_GROUP";

		this.items = entries;
		this.itemsVal = entriesVal;

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the picker result on to the dialog, which merges the picked names; this expects
		// showDialog to have created inputFwdNumDialog.
		inputFwdNumDialog.onActivityResult(requestCode, resultCode, data);
		Util.AutoLog("ForwarderPrefFragment-onActivityResult-" + requestCode);
	}

}
