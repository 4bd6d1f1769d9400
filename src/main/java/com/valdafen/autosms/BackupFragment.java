/*
 * Runs the screen for backing up and restoring the app's data as files in one external-storage
 * directory, for deleting those files, and for importing data through another installed app. Each
 * backup or restore goes to BackupService as an intent carrying an action, a bit mask of parts and
 * a file path. The fragment then polls the service's static iState on its handler, first after 2 s
 * and then every 100 ms, until it reads 50. At that point it dismisses the shared progress dialog
 * and refreshes the file spinner. When the fragment arguments hold an "action" of "backup" or
 * "restore", the fixed-name automatic job runs at once. Once it finishes, the host activity is
 * finished with RESULT_OK and that action.
 */
package com.valdafen.autosms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

/**
 * Every button uses this fragment as its listener, and onClick tells them apart by comparing the
 * clicked view with the stored button fields.
 */
public class BackupFragment extends Fragment implements View.OnClickListener {
	private Button btDeleteBkFiles;
	private Button btBackup;
	private Button btRestore;
	private Button btImportDb;
	private Context ct;
	/**
	 * Holds the checked state of each row of the delete dialog, in the same order as the file list
	 * read when that dialog was built.
	 */
	boolean[] bSelected;
	/**
	 * Only files whose names start with this prefix are listed, so the fixed-name automatic backup
	 * never shows up in the spinner or in the delete list.
	 */
	private final String filenamePrefix = "bk_";
	private final String autoBkFileName = "system_auto_internal_backup.db";
	/**
	 * One dialog is shared by backup and restore; it is shown after the service starts and
	 * dismissed by r.
	 */
	private ProgressDialog pd;
	/**
	 * getFileList replaces this with a new list on each call, while adapters and the delete dialog
	 * keep the list they were given.
	 */
	private ArrayList<String> file_array_list = null;
	/**
	 * Bound to the looper of the thread that constructs the fragment, so r runs on that thread.
	 */
	private Handler h = new Handler();
	private boolean bRestore = false;
	private Spinner spnBackupFile;
	private CheckBox cbAutoReply, cbSchedule, cbInstant, cbTemplate;
	/**
	 * Set only from the fragment arguments; when it is non-null, a finished service run also
	 * finishes the host activity. The local of the same name in onActivityResult does not change
	 * it.
	 */
	private String sAction = null;
	
	private SharedPreferences sp;

	private Spinner spnBackupFreq;
	private Button btBkTime;
	private Calendar calBackupTime = Calendar.getInstance();
    private Activity mActivity;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		ct = getActivity();
		mActivity = getActivity();
		sp = PreferenceManager.getDefaultSharedPreferences(ct);

		Util.onActivityCreateSetTheme(getActivity());
		Util.setLocale(ct);
		View v = inflater.inflate(R.layout.backup_frag_layout, null);

		pd = new ProgressDialog(mActivity);

		btDeleteBkFiles = (Button) v.findViewById(R.id.btDeleteBkFiles);
		btDeleteBkFiles.setOnClickListener(this);

		btBackup = (Button) v.findViewById(R.id.btBackup);
		btBackup.setOnClickListener(this);

		btRestore = (Button) v.findViewById(R.id.btRestore);
		btRestore.setOnClickListener(this);
		
		btImportDb = (Button) v.findViewById(R.id.btImportDB);
		btImportDb.setOnClickListener(this);

		cbAutoReply = (CheckBox) v.findViewById(R.id.cbAutoReply);
		cbSchedule = (CheckBox) v.findViewById(R.id.cbSchedule);
		cbInstant = (CheckBox) v.findViewById(R.id.cbInstant);
		cbTemplate = (CheckBox) v.findViewById(R.id.cbTemplate);
		spnBackupFile = (Spinner) v.findViewById(R.id.spnBackFile);
		spnBackupFile.setPrompt(getString(R.string.TEXT_Select_Backup_File));
		
		refreshSpinner();

		// The "backup" and "restore" actions start the automatic job with no user input; any other
		// value is ignored.
		Bundle extras = getArguments();
		if (extras != null) {
			sAction = extras.getString("action");

			if (sAction != null) {
				if (sAction.equals("backup")) {
					startAutoBackup();
				} else if (sAction.equals("restore")) {
					startAutoRestore();
				}
			}

		}
		
		Util.AutoLog("AutoSmsLite- BackupFragment-OnCreateView");
		return v;
	}

	CompoundButton.OnCheckedChangeListener cbAutoBackupOnCheckedChange = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				spnBackupFreq.setEnabled(true);
				btBkTime.setEnabled(true);
				sp.edit().putBoolean(getString(R.string.PKEY_AUTO_BACKUP), true)
						.commit();
			} else {
				spnBackupFreq.setEnabled(false);
				btBkTime.setEnabled(false);
				sp.edit()
						.putBoolean(getString(R.string.PKEY_AUTO_BACKUP), false)
						.commit();
			}
		}
	};

	/**
	 * iState is reset before the service starts so that a 50 left over from an earlier run cannot
	 * end the new poll at once.
	 */
	private void startBackupService(String sAct, int iBkAct, String fName) {
		// default value
		BackupService.iState = 0;

		Intent i = new Intent(ct, BackupService.class);
		i.putExtra("action", sAct);
		i.putExtra("bk_action", iBkAct);
		i.putExtra("filename", fName);
		ct.startService(i);

		h.postDelayed(r, 2000);
	}

	/**
	 * The mask 15 is 1|2|4|8, the four flags that getBackupAction would set. If an exception is
	 * thrown, only a toast appears and the progress dialog is never shown.
	 */
	private void startAutoBackup() {
		try {
			String sPath = getFilePath();
			if (sPath == null)
				return;

			String backupFileName = sPath + autoBkFileName;

			File f = new File(backupFileName);

			// Removing the old copy makes the service write a fresh file under the fixed name.
			if (f.exists())
				f.delete();

			// 15: all four backup parts
			startBackupService("backup", 15, backupFileName);

		} catch (Exception e) {
			Toast.makeText(ct, R.string.TEXT_Error_in_creating_backup_file,
					Toast.LENGTH_SHORT).show();
			return;
		}
		pd.setMessage(getString(R.string.TEXT_Creating_backup));
		pd.show();
		Util.AutoLog("AutoSmsLite- BackupFrag-startAutoBackup");
	}

	/**
	 * Reads the same fixed-name file that startAutoBackup writes, and passes a mask of 0.
	 */
	private void startAutoRestore() {
		try {
			String sPath = getFilePath();
			if (sPath == null)
				return;
			startBackupService("restore", 0, sPath + autoBkFileName);
		} catch (Exception e) {
			Toast.makeText(ct, R.string.TEXT_Error_in_opening_backup_file,
					Toast.LENGTH_SHORT).show();
			return;
		}
		pd.setMessage(getString(R.string.TEXT_Restoring_backup));
		pd.show();
	}

	private Runnable r = new Runnable() {
		@Override
		public void run() {			
			// 50: backup service finished
			if (BackupService.iState == 50) {
				pd.dismiss();

				// The file list is reread so a new backup appears; a set bRestore skips this once
				// and is then cleared.
				if (!bRestore) {
					refreshSpinner();
				} else {
					bRestore = false;
				}
				
				if (sAction != null) {					
					Intent resultValue = new Intent();
					resultValue.putExtra("action", sAction);
					// Hands the triggering action back to whoever started the host activity for a
					// result.
					mActivity.setResult(Activity.RESULT_OK, resultValue);
					mActivity.finish();									
					Util.AutoLog("AutoSmsLite- BackupFrag-Finish");
				}	
			} else {
				// Polls until the service reports done. For example, a service that finishes at
				// 2.35 s is seen at the 2.4 s check.
				h.postDelayed(this, 100);
			}
			Util.AutoLog("AutoSmsLite- BackupFrag-Runner");

		}
	};

	/**
	 * Setting a new adapter moves the selection to position 0, which is the newest file.
	 */
	private void refreshSpinner() {
		getFileList();

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ct,
				android.R.layout.simple_spinner_item, file_array_list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnBackupFile.setAdapter(adapter);

	}

	@Override
	public void onClick(View v) {
		if (v == btBackup) {
			showChooseBackupFileNameDialog(ct);
			
		} else if (v == btRestore) {
			showRestoreConfirmDialog();

		} else if (v == btImportDb) {
			showImportConfirmDialog();
			
		} else if (v == btDeleteBkFiles) {
			showDeleteBkFileDialog();	
			
		} else if (v == btBkTime) {
			btTimeOnClick(v);
			
		} 
		
	}
	
	/**
	 * Request code 1 is the import launched below; 99 is also accepted. Only RESULT_OK with an
	 * "action" of "backup" starts a restore from the fixed-name file.
	 */
	@Override
	public void onActivityResult (int  requestCode, int  resultCode, Intent  data) {
		Util.AutoLog("AutoSMSFull-BackupFrag-OnActResult-" +requestCode);
		if (requestCode == 99 || requestCode == 1) {
			Util.AutoLog("AutoSMSFull-BackupFrag-OnActResult-result-" + resultCode);
			if (resultCode == Activity.RESULT_OK) {							
				if (data != null) {											
					String sAction = data.getExtras().getString("action");						
					if (sAction != null) {						
						if (sAction.equals("backup")) {
							startAutoRestore();
							Util.AutoLog("AutoSMSFull-BackupFrag-OnActResult-startAutoRestore");
						}							
					}
				}	
			}
		}	
	}


	/**
	 * Fills the picker from the stored time, or from calBackupTime if none is stored. Changes to
	 * the picker update calBackupTime at once, but only OK saves it and relabels the button.
	 */
	private void btTimeOnClick(View v) {
		View view = View.inflate(v.getContext(), R.layout.time_picker_layout,
				null);
		TimePicker tpTime = (TimePicker) view.findViewById(R.id.timePicker1);
		long lTime = sp.getLong(
				getString(R.string.PKEY_AUTO_BACKUP_TIME),
				calBackupTime.getTimeInMillis());

		calBackupTime.setTimeInMillis(lTime);

		tpTime.setCurrentHour(calBackupTime.get(Calendar.HOUR_OF_DAY));
		tpTime.setCurrentMinute(calBackupTime.get(Calendar.MINUTE));
		tpTime.setIs24HourView(DateFormat.is24HourFormat(ct));

		tpTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker tp, int hourOfDay, int minute) {
				calBackupTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calBackupTime.set(Calendar.MINUTE, minute);
			}
		});

		AlertDialog.Builder b = new AlertDialog.Builder(v.getContext());
		b.setView(view);
		b.setTitle(getString(R.string.TEXT_SELECT_TIME));
		b.setPositiveButton(getString(R.string.TEXT_OK),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int arg1) {
						// Stores the whole millisecond value, so the date that calBackupTime holds
						// is saved along with the hour and minute.
						sp.edit()
								.putLong(getString(
										R.string.PKEY_AUTO_BACKUP_TIME),
										calBackupTime.getTimeInMillis())
								.commit();
						btBkTime.setText(DateFormat.getTimeFormat(ct).format(
								calBackupTime.getTime()));
					}
				});

		b.create().show();

	}

	private void showDeleteBkFileDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(ct);
		b.setTitle(R.string.TEXT_Delete_Backup_File);

		getFileList();

		// A new boolean array starts all false, so every row opens unchecked.
		bSelected = new boolean[file_array_list.size()];
		final ArrayList<String> listedFiles = file_array_list;

		CharSequence[] fileArray = new CharSequence[file_array_list.size()];
		file_array_list.toArray(fileArray);

		b.setMultiChoiceItems(
				fileArray,
				bSelected,
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int pos,
										boolean bChecked) {
						bSelected[pos] = bChecked;
					}
				});

		b.setPositiveButton(R.string.TEXT_Delete,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String dir = getFilePath();
						int iCnt = 0;
						// Uses the list read when the dialog opened, even if a finished backup has
						// refreshed the spinner since; a file that is already gone just fails to
						// delete and is not counted.
						for (int i = 0; i < bSelected.length; i++) {
							if (bSelected[i]) {
								File f = new File(dir, listedFiles.get(i));
								if (f.delete())
									iCnt++;
							}
						}
						// For example, three checked files with one already gone show a count of
						// 2.
						Toast.makeText(ct, iCnt + " " + getString(R.string.TEXT_files_deleted), Toast.LENGTH_SHORT).show();
						refreshSpinner();
					}
				});

		b.setNegativeButton(R.string.TEXT_CANCEL, null);
		b.show();

	}

	/**
	 * Uses the first package's BackupActivity. When that package is not installed but the fallback
	 * package is, the fallback's BackupActivity is used instead. If neither is present, starting
	 * it throws ActivityNotFoundException and a toast appears; other exceptions are ignored.
	 */
	private void showImportConfirmDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(ct);
		b.setTitle(R.string.TEXT_WARNING);
		b.setMessage(R.string.TEXT_Import_data_waring);
		b.setPositiveButton(R.string.TEXT_OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							ComponentName componentToLaunch = new ComponentName(
									"com.valdafen.autoresponder",
									"com.valdafen.autoresponder.BackupActivity");
							
							// check if auto reply installed
							if (!AutoSmsInit.findInstalledPackage(ct, "com.valdafen.autoresponder")) {
								
								if (AutoSmsInit.findInstalledPackage(ct, "com.valdafen.autosmsjp")) {
									componentToLaunch = new ComponentName(
											"com.valdafen.autosmsjp",
											"com.valdafen.autosmsjp.BackupActivity");
								}								
							} 
								
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_PICK);
							intent.setComponent(componentToLaunch);							
							
							// Asks the other app for a backup, and its result comes back to
							// onActivityResult with request code 1.
							intent.putExtra("action", "backup");
							startActivityForResult(intent,1);		
							
							Util.AutoLog("AutoSMSFull-ImportDB-click-1");
							
							

						} catch (ActivityNotFoundException e) {
							Toast.makeText(ct,
									R.string.TEXT_Free_Version_Not_Found,
									Toast.LENGTH_LONG).show();

						} catch (Exception e) {
						}
					}
				});

		b.setNegativeButton(R.string.TEXT_CANCEL, null);

		b.show();

	}

	private void showRestoreConfirmDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(ct);
		b.setTitle(R.string.TEXT_WARNING);
		b.setMessage(R.string.TEXT_Import_data_waring);
		b.setPositiveButton(R.string.TEXT_OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// With no backup files the selection is null, so toString throws and
							// the catch shows the open-error toast.
							String selectedFile = spnBackupFile.getSelectedItem().toString();
							if (selectedFile == null)
								return;
							String sPath = getFilePath();
							if (sPath == null)
								return;
							startBackupService("restore", 0, sPath + selectedFile);

						} catch (Exception e) {
							Toast.makeText(ct, R.string.TEXT_Error_in_opening_backup_file,
									Toast.LENGTH_SHORT).show();
							return;
						}
						pd.setMessage(getString(R.string.TEXT_Restoring_backup));
						pd.show();
					}
				});

		b.setNegativeButton(R.string.TEXT_CANCEL, null);

		b.show();
	}

	/**
	 * The default name is the current time, given as the date, an AM/PM marker and 12-hour time,
	 * followed by ".db". The full path is the directory plus "bk_" plus the name the user enters.
	 */
	private void showChooseBackupFileNameDialog(Context context) {
		String sPath = getFilePath();
		if (sPath != null) {
			Calendar cal = Calendar.getInstance();
			String sTime = DateFormat.format("yyyyMMdd_aahhmmss", cal)
					.toString();
			String backupFileName = sTime + ".db";

			File f = new File(sPath + filenamePrefix + backupFileName);

			// The file with the default name is deleted before the dialog opens, even if the user
			// then types a different name.
			if (f.exists())
				f.delete();

			AlertDialog.Builder b = new AlertDialog.Builder(ct);
			b.setTitle(R.string.TEXT_Enter_Backup_File_Name);

			// The message shows the directory and prefix, so the user edits only the rest of the
			// name.
			b.setMessage(sPath + filenamePrefix);

			final EditText input = new EditText(ct);
			input.setText(backupFileName);
			// The path travels to the OK handler in the view's tag.
			input.setTag(sPath);

			b.setView(input);
			b.setPositiveButton(R.string.TEXT_OK,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							String FileName = input.getText().toString();
							String Path = input.getTag().toString();

							// A blank name closes the dialog without starting anything.
							if (!FileName.trim().equals("")) {
								try {
									File f = new File(Path + filenamePrefix
											+ FileName);

									if (f.exists())
										f.delete();

									// The mask comes from the check boxes. For example, auto reply
									// and template give 1|8 = 9; with nothing checked, 0 is still
									// sent.
									startBackupService("backup",
											getBackupAction(), Path
													+ filenamePrefix
													+ FileName);

								} catch (Exception e) {
									Toast.makeText(ct,
											R.string.TEXT_Error_in_creating_backup_file,
											Toast.LENGTH_SHORT).show();
									return;
								}
								pd.setMessage(getString(R.string.TEXT_Creating_backup));
								pd.show();
							}
						}
					});

			b.setNegativeButton(R.string.TEXT_CANCEL,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			b.show();

		}

	}

	// bit flags for the parts selected for backup
	private int getBackupAction() {
		int retVal = 0;
		if (cbAutoReply.isChecked())
			retVal |= 1;

		if (cbSchedule.isChecked())
			retVal |= 2;

		if (cbInstant.isChecked())
			retVal |= 4;

		if (cbTemplate.isChecked())
			retVal |= 8;
		return retVal;
	}

	/**
	 * The storage root plus AUTO_SMS_DIR ends in "/", so callers can append file names directly.
	 * The result of mkdirs is ignored, so null comes back only when an exception is thrown.
	 */
	private String getFilePath() {				
		String dir = Environment.getExternalStorageDirectory().getAbsolutePath();		
		String filePath = dir + Consts.AUTO_SMS_DIR;
		try {
			File d = new File(filePath);
			d.mkdirs();
		} catch (Exception e) {
			Toast.makeText(ct, R.string.TEXT_Error_in_creating_backup_file, Toast.LENGTH_SHORT).show();
			filePath = null;
		}
		return filePath;
	}

	@Override
	public void onDestroy() {
		// Removing the pending poll stops r from touching the dialog or activity after
		// destruction.
		if (h != null) 
			h.removeCallbacks(r);
				
		super.onDestroy();
	}

	/**
	 * Leaves an empty list when the path is null or when listFiles returns null.
	 */
	private void getFileList() {

		file_array_list = new ArrayList<String>();

		String sPath = getFilePath();
		if (sPath != null) {
			File d = new File(sPath);

			File[] fileList = d.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.startsWith(filenamePrefix);
				}
			});

			if (fileList != null) {

				// sort by newest
				Arrays.sort(fileList, new Comparator<File>() {
					@Override
					public int compare(File f1, File f2) {
						// Compares f2 with f1, which puts the newest first. For example, times 100
						// and 200 are ordered 200, then 100.
						return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
					}
				});				

				for (int i = 0; i < fileList.length; i++) {
					file_array_list.add(fileList[i].getName());
				}
			}
		}

	}

}
