/*
 * Runs the setup that follows a fresh install or an app upgrade, then offers to import data from
 * an older related package. The constructor reads the stored version code. checkForFirstTimeUpdate
 * compares it with the installed versionCode and, on a mismatch, shows a disclaimer. Agreeing
 * saves the new code and runs initForFirstTime, then a package check that may lead to an import
 * dialog. The import launches the other package's BackupActivity with request code 99. The host
 * activity must pass its results to onActivityResult here, which starts a local restore and
 * finally offers to uninstall the old package. CURRENT_VERSION_CODE and bFoundJapanVersion are set
 * in one dialog step and read in later ones.
 */
package com.valdafen.autosms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.valdafen.autosms.forwarder.fragment.ForwarderPrefFragment;
import com.valdafen.autosms.main.ItemListActivity;
import com.valdafen.autosms.reader.SmsReaderSettingPref;
import com.valdafen.autosms.scheduler.ScheduleSmsService;

import java.util.List;

public class AutoSmsInit {
	private Context mContext;
	/**
	 * Used to finish on disagree, to launch activities for result, and cast to ItemListActivity at
	 * the end of initForFirstTime.
	 */
	private Activity mActivity;
	private SharedPreferences sp;

	/**
	 * Set only in checkForFirstTimeUpdate, so the agree handler saves whatever value that call
	 * read.
	 */
	private int CURRENT_VERSION_CODE = 0;
	/**
	 * The stored key defaults to 0, so on a fresh install it differs from any real versionCode and
	 * the disclaimer appears.
	 */
	private int OLD_VERSION_CODE = 0;
	public static final String PKEY_FREE_JAP_VER = "pkey_free_jap_ver";
	/**
	 * Set only when the first old package is absent; it picks which package the import launches
	 * and which one the uninstall targets.
	 */
	private boolean bFoundJapanVersion = false;

	/**
	 * Exactly three entries, matching the loop bound in initForFirstTime; entry 0 also becomes the
	 * current reply message.
	 */
	private final int[] Msg_Res = { R.string.AUTO_REPLY_MSG_DEFAULT,
			R.string.AUTO_REPLY_MSG_DEFAULT_2,
			R.string.AUTO_REPLY_MSG_DEFAULT_3 };

	public AutoSmsInit(Context context, Activity activity) {
		this.mContext = context;
		this.mActivity = activity;
		sp = PreferenceManager.getDefaultSharedPreferences(mContext);

		OLD_VERSION_CODE = sp.getInt(
				mContext.getString(R.string.PKEY_VERSION_CODE), 0);

	}

	/******** For First Time Update **********************/
	public boolean checkForFirstTimeUpdate() {
		boolean retVal = false;
		try {
			// ---get the package info---
			PackageManager pm = mContext.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
			CURRENT_VERSION_CODE = pi.versionCode;
		} catch (Exception e) {
			// If the lookup fails and the stored code is also 0, the two values are equal and no
			// disclaimer or setup runs.
			CURRENT_VERSION_CODE = 0;
		}

		// Example: stored 41, installed 42 shows the dialog and returns true; true only means the
		// dialog was shown, not that the user agreed.
		if (OLD_VERSION_CODE != CURRENT_VERSION_CODE) {
			showTermAndConditionDlg();
			retVal = true;
		}
		return retVal;
	}

	private void showTermAndConditionDlg() {

		View view = View
				.inflate(mContext, R.layout.help_layout_webview, null);
		// load the disclaimer from the bundled assets
		WebView wvHelp = (WebView) view.findViewById(R.id.wvHelp);
		wvHelp.loadUrl("file:///android_asset/disclaimer.html");

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setView(view);
		builder.setPositiveButton(R.string.TEXT_Agree,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The version is saved only on agree, with a synchronous commit, so
						// declining brings the disclaimer back on the next launch.
						sp.edit()
								.putInt(mContext
										.getString(R.string.PKEY_VERSION_CODE),
										CURRENT_VERSION_CODE).commit();
						StartInitForFistTime();
					}
				});
		builder.setNegativeButton(R.string.TEXT_DisAgree,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Closes the activity without saving the version code.
						mActivity.finish();
					}
				});
		builder.setTitle(R.string.TEXT_Disclaimer);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		AlertDialog al = builder.create();
		al.show();
	}

	private void StartInitForFistTime() {

		// Setup failures are swallowed so the package checks below still run.
		try {
			initForFirstTime();
		} catch (Exception e) {

		}

		boolean found = false;

		try {
			// for gosms before KitKat
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				found = AutoSmsInit.findInstalledPackage(mContext,
						"com.jb.gosms");
				if (found) {
					showWarningMsgForGoSms();
				}
			}
		} catch (Exception e) {

		}

		// When found is true, the import check is left to the dismiss listener in
		// showWarningMsgForGoSms.
		if (!found)
			checkAutoResponderInstalledOrNot();
	}

	/**
	 * Linear scan of getInstalledPackages(0) for an exact, case-sensitive name match; a null list
	 * gives false.
	 */
	public static boolean findInstalledPackage(Context context, String pkName) {
		boolean found = false;
		List<PackageInfo> packages = context.getPackageManager()
				.getInstalledPackages(0);
		if (packages != null)
			for (PackageInfo packageInfo : packages) {
				if (packageInfo.packageName.equals(pkName)) {
					found = true;
					break;
				}
			}

		return found;
	}

	private void showWarningMsgForGoSms() {
		android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(
				mContext);
		b.setTitle(R.string.TEXT_AUTO_SMS_WARNING_TITLE);
		b.setIcon(android.R.drawable.ic_dialog_alert);
		b.setMessage(R.string.TEXT_GOSMS_WARNING);
		b.setPositiveButton(R.string.TEXT_OK, null);

		final AlertDialog al = b.create();
		// Runs whether the dialog is closed by OK or by back/outside touch, so the import check
		// always follows the warning.
		al.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				checkAutoResponderInstalledOrNot();
			}
		});
		al.show();
	}

	private void checkAutoResponderInstalledOrNot() {
		// import previous data from old autoresponder app
		boolean found = false;
		try {
			found = AutoSmsInit.findInstalledPackage(mContext,
					"com.valdafen.autoresponder");
		} catch (Exception ex) {

		}

		// The second package is checked only if the first is absent, so when both are installed
		// the first wins and bFoundJapanVersion stays false.
		if (!found)
			try {
				found = AutoSmsInit.findInstalledPackage(mContext,
						"com.valdafen.autosmsjp");
				bFoundJapanVersion = found;
			} catch (Exception ex) {

			}

		if (found) {
			showImportDbDialog();
		}
	}

	public void showImportDbDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(mContext);
		b.setTitle(R.string.app_name);
		b.setIcon(android.R.drawable.ic_dialog_alert);
		b.setMessage(R.string.TEXT_Comfirm_Import_data_from_Free_Version);
		b.setPositiveButton(R.string.TEXT_Yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							ComponentName componentToLaunch = new ComponentName(
									"com.valdafen.autoresponder",
									"com.valdafen.autoresponder.BackupActivity");

							// Replaces the default component when the flag chose the other
							// package.
							if (bFoundJapanVersion) {
								componentToLaunch = new ComponentName(
										"com.valdafen.autosmsjp",
										"com.valdafen.autosmsjp.BackupActivity");
							}

							Intent intent = new Intent();

							// Request code 99 and the extra action=backup are what
							// onActivityResult matches to continue with the local restore.
							intent.setAction("android.intent.action.PICK");
							intent.setComponent(componentToLaunch);
							intent.putExtra("action", "backup");

							mActivity.startActivityForResult(intent, 99);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(
									mContext,
									R.string.TEXT_Free_Version_Not_Found,
									Toast.LENGTH_LONG).show();
						} catch (Exception ex) {

						}
					}
				});
		b.setNegativeButton(R.string.TEXT_No,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		AlertDialog al = b.create();
		al.show();
	}

	public void initForFirstTime() {
		// start alarm service
		Intent iAlarm = new Intent(mContext, AfterBootService.class);
		mContext.startService(iAlarm);
		// Resets pkey_menu_opened to 0.
		sp.edit().putInt("pkey_menu_opened", 0).commit();

		MyDatabase myDB = new MyDatabase(mContext);

		// Update Default ContactsOnly
		ContentValues values = new ContentValues();
		values.put("data12", "All");
		values.put("data28", "Contacts Only");
		// Passes values for data12 and data28 to updatePref, selected by data12 and
		// ExcludeContacts.
		myDB.updatePref("data12", "ExcludeContacts", values);

		// Create a new profile
		Cursor profileCursor = myDB.queryProfile(null, null, null, null);
		// no profile yet means the application is running for the first
		// time
		if (profileCursor.getCount() < 1) {
			long profile_id = myDB.insertProfile(0, mContext
					.getString(R.string.TEXT_PROFILE_1), 0, "0", 0, 0, 0, 0);
			Util.newProfile(mContext, profile_id);
		}
		if (profileCursor != null)
			profileCursor.close();

		// Start schedule sms service alarm if there is a pending schedule sms
		Cursor c = null;
		try {
			// Rows whose status is Pending or Birthday, ordered by time; one or more rows arms the
			// schedule alarm.
			String selection = "status = ? OR status = ?";
			String[] selectionArgs = new String[] { "Pending",
					"Birthday" };
			c = myDB.queryScheduler(selection, selectionArgs, null,
					"time");
			if (c.getCount() > 0) {
				ScheduleSmsService.setScheduleAlarm(mContext);
			}
		} catch (Exception ex) {

		}

		// The cursor and database are closed after the try block, so they are released even when
		// the query or alarm setup throws.
		if (c != null)
			c.close();
		if (myDB != null)
			myDB.close();

		// Reinit Forwarder
		boolean bFwdSms = sp.getBoolean(
				mContext.getString(R.string.PKEY_FORWARD_SMS), false);

		// If forwarding is on, show the SMS forwarding notification
		boolean bShowNoti = sp.getBoolean(
				mContext.getString(R.string.PKEY_SHOW_FWD_NOTI), true);
		// Needs both flags; the notification flag defaults to true, so enabling forwarding alone
		// is enough.
		if (bFwdSms && bShowNoti)
			ForwarderPrefFragment.showNotification(mContext, true);

		// Init SMS Reader
		boolean bAutoReading = sp.getBoolean(
				mContext.getString(R.string.PKEY_AUTO_READING), false);
		boolean bShowReaderNoti = sp.getBoolean(
				mContext.getString(R.string.PKEY_SHOW_READER_NOTI), false);
		// Unlike the forwarder, the reader notification flag defaults to false.
		if (bAutoReading && bShowReaderNoti)
			SmsReaderSettingPref.showNotification(mContext, true);
		// Init Before , After Sender
		try {
			// Defaults are written only when the stored text is empty, so the user's edits survive
			// upgrades.
			if (sp.getString(mContext.getString(R.string.PKEY_BEFORE_SENDER),
					"").equals(""))
				sp.edit()
						.putString(
								mContext.getString(R.string.PKEY_BEFORE_SENDER),
								mContext.getString(R.string.TEXT_YOU_HAVE_A_MESSAGE_FROM))
						.commit();
			if (sp.getString(mContext.getString(R.string.PKEY_AFTER_SENDER), "")
					.equals(""))
				sp.edit()
						.putString(
								mContext.getString(R.string.PKEY_AFTER_SENDER),
								mContext.getString(R.string.TEXT_AND_THE_MESSAGE_READ))
						.commit();
		} catch (Exception e) {

		}

		// Init Auto reply msg and old msg
		try {
			String strText = sp.getString(
					mContext.getString(R.string.PKEY_REPLY_MSG), "");
			// With an empty reply, keys named PKEY_OLD_MSG plus 0, 1 and 2 get the three defaults,
			// then the reply gets default 0.
			if (strText.equals("")) {
				for (int i = 0; i < 3; i++) {
					sp.edit()
							.putString(
									mContext.getString(R.string.PKEY_OLD_MSG)
											+ i,
									mContext.getString(Msg_Res[i])).commit();
				}

				sp.edit()
						.putString(mContext.getString(R.string.PKEY_REPLY_MSG),
								mContext.getString(Msg_Res[0])).commit();
			}
		} catch (Exception e) {

		}

		try {
			// A non-ItemListActivity host throws ClassCastException here, which is swallowed, so
			// the menu is not opened.
			if (mActivity != null) {
				((ItemListActivity) mActivity).onItemSelected("rply");
				((ItemListActivity) mActivity).slidingMenu.showMenu();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Request code 99 serves both the external backup and the local restore; the returned action
	 * extra tells the two apart.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Util.AutoLog("AutoSMSFull-Autosmsini-OnActResult-" + requestCode);

		// Handle the backup & restore from old version
		if ((requestCode == 99) && (resultCode == Activity.RESULT_OK)
				&& (data != null)) {
			String sAction = data.getExtras().getString("action");
			Util.AutoLog("AutoSMSFull-Autosmsini-sAction-" + sAction);
			if (sAction != null) {
				// Chains to the local BackupActivity with action=restore under the same code 99,
				// so its result comes back here too.
				if (sAction.equals("backup")) {
					try {

						Intent intent = new Intent(mContext,
								BackupActivity.class);
						intent.putExtra("action", "restore");

						mActivity.startActivityForResult(intent, 99);
					} catch (Exception ex) {

					}
				} else if (sAction.equals("restore")) {
					android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(
							mContext);
					b.setTitle(R.string.app_name);
					b.setIcon(android.R.drawable.ic_dialog_alert);
					b.setMessage(R.string.TEXT_Data_Import_Done);
					b.setPositiveButton(R.string.TEXT_OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									showUninstallOldVersionAlertDialog();
								}
							});
					b.show();
				}
			}
		}
	}

	public void showUninstallOldVersionAlertDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(mContext);
		b.setTitle(R.string.app_name);
		b.setIcon(android.R.drawable.ic_dialog_alert);
		b.setMessage(R.string.TEXT_UNINSTALL_FREE_VER_MSG);
		b.setPositiveButton(R.string.TEXT_Yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Uri packageURI = Uri
								.parse("package:com.valdafen.autoresponder");
						if (bFoundJapanVersion)
							packageURI = Uri.parse("package:com.valdafen.autosmsjp");

						// ACTION_DELETE with a package URI asks the system to uninstall the old
						// package chosen by bFoundJapanVersion.
						Intent uninstallIntent = new Intent(
								Intent.ACTION_DELETE, packageURI);
						mActivity.startActivity(uninstallIntent);
					}
				});
		b.setNegativeButton(R.string.TEXT_No, null);
		AlertDialog al = b.create();
		al.show();
	}
}
