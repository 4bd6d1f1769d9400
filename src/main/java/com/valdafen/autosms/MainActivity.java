/*
 * Hosts the app's home screen: six feature buttons, an about button and an overflow menu open
 * their screens, and a disclaimer appears whenever the installed version code differs from the
 * last accepted one. Accepting the disclaimer runs one-time setup: it starts a service, creates a
 * default profile when none exists, re-arms schedules and notifications, seeds default texts, and
 * may offer to import data from another installed package through a chain of activity results. At
 * start the activity also derives a code from the device ID. When the stored code differs, it runs
 * a licence check whose callback either stores the code or opens a dialog with retry, uninstall
 * and store buttons. Locale and theme choices from the overflow menu are written to shared
 * preferences and then applied to the screen.
 */
package com.valdafen.autosms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.valdafen.autosms.autoreply.AutoReplyTabFragActivity;
import com.valdafen.autosms.autoreply.AutoSmsPreference;
import com.valdafen.autosms.forwarder.ForwarderPref;
import com.valdafen.autosms.forwarder.ForwarderTab;
import com.valdafen.autosms.instant.InstantMessage;
import com.valdafen.autosms.reader.SmsReader;
import com.valdafen.autosms.reader.SmsReaderSettingPref;
import com.valdafen.autosms.scheduler.ScheduleSmsService;
import com.valdafen.autosms.scheduler.ScheduleTabFragActivity;
import com.valdafen.autosms.template.TemplateTab;
import com.u1aryz.android.lib.newpopupmenu.MenuItem;
import com.u1aryz.android.lib.newpopupmenu.PopupMenu;

import java.util.List;

/**
 * Acts as the click listener for every button, including those inside the licence dialog, and as
 * the listener for every popup menu. onClick therefore tells sources apart by view reference, and
 * onItemSelected by item ID.
 */
public class MainActivity extends Activity implements View.OnClickListener, PopupMenu.OnItemSelectedListener{
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	// Generate 20 random bytes, and put them here.
    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Preference key that stores the result of the second package probe in
     * checkAutoResponderInstalledOrNot, true or false.
     */
    public static final String PKEY_FREE_JAP_VER = "pkey_free_jap_ver";
    /**
     * Preference key holding the chosen theme as "0", "1" or "2", written only by onItemSelected.
     */
    public	static final String PKEY_THEME = "pkey_theme";
    private Button btInstantSms;
    private Button btSetUp;
    private Button btForward;
    private Button btTemplate;
    private Button btSmsReader;
    private Button btScheduler;    
    private ImageButton btAbout;
    private ImageButton btOverFlow;
    /**
     * Refers to this same activity once onCreate sets it; initForFirstTime uses it to start the
     * service.
     */
    Context _context;
    private SharedPreferences sp;
    
    /**
     * Key of the stored hex licence code; onCreate skips the licence check when this value equals
     * the code derived from the device ID.
     */
    private final String PKEY_LICENCE = "pkey_lic";    
    private String deviceId;    
    /**
     * Derived in onCreate and written by the allow callback, so a later launch on the same device
     * finds a match without another check.
     */
    private long lLicenceCode;
    /**
     * Default auto-reply texts; initForFirstTime stores each one under a numbered key and also
     * stores the first as the current reply.
     */
    private final int[] Msg_Res = {
    		R.string.AUTO_REPLY_MSG_DEFAULT,
    		R.string.AUTO_REPLY_MSG_DEFAULT_2,
    		R.string.AUTO_REPLY_MSG_DEFAULT_3
    };
    /**
     * Version code saved when the disclaimer was last accepted, zero if never saved;
     * checkForFirstTimeUpdate compares it with the installed code.
     */
    int iVersionCode;
    /**
     * Set only by the second probe; it selects which package's backup activity and uninstall
     * target the later dialogs use.
     */
    private boolean bFoundJapanVersion = false;
    
    // Library calls this when it's done.
    private LicenseCheckerCallback mLicenseCheckerCallback;
    
    /**
     * Stays null when the stored licence matched, so onDestroy tears down only a checker that was
     * actually built.
     */
    private LicenseChecker mChecker = null;
    // A handler on the UI thread.
    private Handler mHandler = new Handler();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Theme and locale are applied before setContentView so the inflated layout picks them up.
        Util.onActivityCreateSetTheme(this);
        Util.setLocale(getBaseContext());
        setContentView(R.layout.main);
        _context = this;
        
        sp = PreferenceManager
				.getDefaultSharedPreferences(this);        
        
        btInstantSms = (Button)findViewById(R.id.btInstantSms);
        btInstantSms.setOnClickListener(this);
        
        btSetUp = (Button)findViewById(R.id.btSetup);
        btSetUp.setOnClickListener(this);
        
        btForward = (Button)findViewById(R.id.btForward);
        btForward.setOnClickListener(this);
        
        btTemplate = (Button)findViewById(R.id.btTemplate);
        btTemplate.setOnClickListener(this);
        
        btScheduler = (Button)findViewById(R.id.btScheduler);
        btScheduler.setOnClickListener(this);
        
        btSmsReader = (Button)findViewById(R.id.btSmsReader);
        btSmsReader.setOnClickListener(this);
        
        
        btAbout = (ImageButton)findViewById(R.id.btAbout2);
        btAbout.setOnClickListener(this);
        btAbout.setVisibility(View.VISIBLE);
        
        btOverFlow = (ImageButton)findViewById(R.id.btOverFlow);
        btOverFlow.setOnClickListener(this);
        btOverFlow.setVisibility(View.VISIBLE);
        // Runs before the licence logic, so the disclaimer and the licence progress dialog can
        // both be on screen at once.
        checkForFirstTimeUpdate();
        
        // Defaults to empty when no licence was ever stored; that cannot equal any hex code, so
        // the check runs.
        String sLicense = sp.getString(PKEY_LICENCE, "");
        try
        {
        	// An exception here is swallowed, and deviceId keeps whatever value it had reached.
        	deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);    
        	if (deviceId == null)
        	{
        		TelephonyManager mTelephonyMgr;
	            mTelephonyMgr = (TelephonyManager) 
	                                    getSystemService(Context.TELEPHONY_SERVICE); 
	
	            deviceId = mTelephonyMgr.getDeviceId();        		
        	}
        }
        catch (Exception e) {
        	
        }
        
        boolean bLicenceStored = false;
        try
        {
        	// Parses the first seven characters of the ID as hex, subtracts 8209, adds 10 and
        	// multiplies by 32. An ID starting "0004000" gives 16384, then (16384-8209+10)*32 =
        	// 261920, stored as "3ff20". A null, short or non-hex ID throws, which leaves
        	// bLicenceStored false.
        	lLicenceCode = ((Long.parseLong(deviceId.substring(0, 7), 16)-8209+10)*32);
        	// The code is compared in lower-case hex as produced by Long.toHexString, the same
        	// form the allow callback writes.
        	bLicenceStored = sLicense.equals(Long.toHexString(lLicenceCode));
        }
        catch (Exception e) {
        	
        }
        
        try
        {
        	// Only on a mismatch is a non-cancelable progress dialog shown and the asynchronous
        	// check started; the outcome arrives in MyLicenseCheckerCallback.
        	if (!bLicenceStored)
        	{        		
        		//Enter loading dialog      
        		pd = new ProgressDialog(this);
		        pd.setTitle("Licence Checker");
		        pd.setMessage("Checking Licence...");
		        pd.setCancelable(false);
		        pd.show();		        
		        // The callback must exist before doCheck, which hands it to the checker.
		        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		
		        // Construct the LicenseChecker with a policy.
		        mChecker = new LicenseChecker(
		            this, new ServerManagedPolicy(this,
		                new AESObfuscator(SALT, getPackageName(), deviceId)),
		                BASE64_PUBLIC_KEY  // Your public licensing key.
		                );
		        doCheck();	
        	}
        }
        catch (Exception e) {
        	
        }
    } 

	/**
	 * Reads the installed version code into the shared static, falling back to zero on failure. It
	 * shows the disclaimer only when that code differs from the one saved at the last acceptance,
	 * so every upgrade shows it again. If the lookup fails on a first install, both values are
	 * zero and no disclaimer appears.
	 */
	private void checkForFirstTimeUpdate() {
		try {
	    	PackageInfo pki = this.getPackageManager().getPackageInfo(
	                this.getPackageName(), 0);
	    	AutoSmsPreference.CURRENT_VERSION_CODE = pki.versionCode;	    	
		} catch (Exception e) {			
			AutoSmsPreference.CURRENT_VERSION_CODE = 0;
		}
		
		iVersionCode = sp.getInt(getString(R.string.PKEY_VERSION_CODE), 0);
		
		if (iVersionCode != AutoSmsPreference.CURRENT_VERSION_CODE)
			showTermAndConditionDlg();		
	}
    
    /**
     * Probes the first package, and probes the second only when the first is absent. Because of
     * that order, bFoundJapanVersion stays false when both are installed, and the first package's
     * backup activity is used. Finding either package leads to the import offer.
     */
    private void checkAutoResponderInstalledOrNot() {
    	boolean found = false;
    	try {
    		found = findInstalledPackage(this, "com.valdafen.autoresponder");
		} catch (Exception e) {			
		}
    	
    	if(!found)
    	{
    		try {
    			found = findInstalledPackage(this, "com.valdafen.autosmsjp");
    			bFoundJapanVersion = found;
    			sp.edit().putBoolean(PKEY_FREE_JAP_VER, found).commit();
			} catch (Exception e) {
			}
    	}
    	
    	if (found)
    	{
    		showImportDbDialog();    		
    	}
	}
    
    /**
     * On Yes, starts the other package's backup activity with ACTION_PICK, the extra action
     * "backup" and request code 1, and onActivityResult continues the import. A missing activity
     * shows a toast; any other exception is ignored.
     */
    public void showImportDbDialog()
	{
		AlertDialog.Builder b= new AlertDialog.Builder(this);
		b.setTitle(R.string.app_name);
		b.setIcon(android.R.drawable.ic_dialog_alert);
		b.setMessage(R.string.TEXT_Comfirm_Import_data_from_Free_Version);
		b.setPositiveButton(R.string.TEXT_Yes, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try { 
					ComponentName componentToLaunch = new ComponentName("com.valdafen.autoresponder", "com.valdafen.autoresponder.BackupActivity");
					if (bFoundJapanVersion)
					{
						componentToLaunch = new ComponentName("com.valdafen.autosmsjp", "com.valdafen.autosmsjp.BackupActivity");
					}
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_PICK);
					intent.setComponent(componentToLaunch);
					intent.putExtra("action", "backup");    		    		
					MainActivity.this.startActivityForResult(intent, 1);				    		
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(), R.string.TEXT_Free_Version_Not_Found, Toast.LENGTH_LONG).show();
				} catch (Exception e) {
				} 
			}
		});
		b.setNegativeButton(R.string.TEXT_No, null);
		AlertDialog al = b.create();
		al.show();
	}

    /**
     * Request code 1 covers both steps. A result carrying "backup" from the other package starts
     * the local BackupActivity with "restore", again under code 1. A result carrying "restore"
     * shows the completion dialog, whose OK leads to the uninstall offer. Canceled results and any
     * other action are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode,
    		int resultCode, Intent data) {
    	
    	if (requestCode == 1) {
    		if (resultCode == Activity.RESULT_OK) {    		    
    		    if (data != null)
    		    {
	    		    String sAction = data.getExtras().getString("action");
	    		    if (sAction != null)
	    		    {
	    		    	if (sAction.equals("backup"))
	    		    	{
	    		    		try
	    		    		{
	    		    			Intent intent = new Intent(this, BackupActivity.class);
			    		    	intent.putExtra("action", "restore");		    		
			    				startActivityForResult(intent, 1);
	    		    		}
	    		    		catch (Exception e) 
	    		    		{
	    					}
	    		    	}
	    		    	else
	    		    	if (sAction.equals("restore"))
	    		    	{
	    		    		AlertDialog.Builder b= new AlertDialog.Builder(this);
	    					b.setTitle(R.string.app_name);
	    					b.setIcon(android.R.drawable.ic_dialog_alert);
	    					b.setMessage(R.string.TEXT_Data_Import_Done);
	    					b.setPositiveButton(R.string.TEXT_OK, new DialogInterface.OnClickListener() {			
	    						@Override
	    						public void onClick(DialogInterface dialog, int which) {
	    							showUninstallOldVersionAlertDialog();
	    						}
	    					});	    					 					
	    					b.show();	    		    		
	    		    	}
	    		    }
    		    }
    		} 
    		
    	}
    }
    
	/**
	 * First-run entry point after the disclaimer is accepted. If the named package is found, a
	 * warning shows and the import probe waits until that warning is dismissed. Otherwise,
	 * including when the lookup throws, the probe runs at once. initForFirstTime runs in every
	 * case without waiting for either dialog.
	 */
	private void StartInitForFistTime() {
		boolean found = false;
		
		try {
    		found = findInstalledPackage(this, "com.jb.gosms");
    		
    		if (found)
    			showWarningMsgForGoSms();
		} catch (Exception e) {			
		}
    	
    	if(!found)
    		checkAutoResponderInstalledOrNot();	    	

		try {
			initForFirstTime();    		
		} catch (Exception e) {
		}		
	}
	
	private void showWarningMsgForGoSms() {
		AlertDialog.Builder b= new AlertDialog.Builder(this);
		b.setTitle(R.string.TEXT_AUTO_SMS_WARNING_TITLE);
		b.setIcon(android.R.drawable.ic_dialog_alert);
		b.setMessage(R.string.TEXT_GOSMS_WARNING);
		b.setPositiveButton(R.string.TEXT_OK, null);
		AlertDialog al = b.create();
		
		// Chains the import probe to the warning's dismissal so the two dialogs appear one after
		// the other.
		al.setOnDismissListener(new DialogInterface.OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog) {
				checkAutoResponderInstalledOrNot();       		
			}
		});
		
		al.show();
	}
	
    /**
     * Scans the whole installed-package list for an exact name match; a null list yields false.
     */
    private boolean findInstalledPackage(Context context, String pkName) {
		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
		if (packages != null )
		{
			for (PackageInfo pck : packages)
			{
				if (pck.packageName.equals(pkName))
				{
					return true;
				}
			}
		}
    	return false;
	}

	/**
	 * Makes one-time setup writes, most of them only when no value exists yet, so running it on
	 * each upgrade keeps existing user data.
	 */
	private void initForFirstTime()
    {
		Intent iAlarm;
	    
		iAlarm = new Intent(_context, AfterBootService.class);
		_context.startService(iAlarm);
		
		// Resets the menu-opened counter to zero on every run.
		sp.edit()
			.putInt("pkey_menu_opened", 0)
			.commit();

		
		/// Validate default profile if not exits.
		MyDatabase myDB = new MyDatabase(this);
		// Queries all profiles with no filter; a default profile is inserted, initialised and
		// saved only when none exist.
		Cursor profileCursor = myDB.queryProfile(null, null, null,null);
		if(profileCursor.getCount()<1){
			/// Take default profile
			long profile_id = myDB.insertProfile(
					0L, 
					getString(R.string.TEXT_PROFILE_1), 
					0, 
					"0",
					0L, 
					0L, 
					0, 
					0);
			Util.newProfile(this, profile_id);
			
			Util.saveProfile(this, profile_id, Util.SAVE_ALL);
		}
		
		if(profileCursor!=null)
			profileCursor.close();
		
		/// Start schedule if needed
		Cursor c = null;
		try {
			// Only schedules whose status is Pending or Birthday count; any single match re-arms
			// the alarm.
			String selection = "status = ? OR status = ?";
			String selectionArgs[] = { "Pending", "Birthday"};
			c = myDB.queryScheduler (selection, selectionArgs, null, "time");
			if(c.getCount()>0)
				ScheduleSmsService.setScheduleAlarm(this);
		} catch (Exception e) {
		}
		if(c!=null)
			c.close();
		
		if(myDB!=null)
			myDB.close();
		
		//Restore SMS Forward notification if need
		boolean bFwdSms = sp.getBoolean(getString(R.string.PKEY_FORWARD_SMS), false);
		boolean bShowNoti = sp.getBoolean(getString(R.string.PKEY_SHOW_FWD_NOTI), true);
		if (bFwdSms && bShowNoti)
			ForwarderPref.showNotification(this, true);
		
		//Restore SMS Reader notification if need
		boolean bAutoReading = sp.getBoolean(getString(R.string.PKEY_AUTO_READING), false);
		boolean bShowReaderNoti = sp.getBoolean(getString(R.string.PKEY_SHOW_READER_NOTI), false);
		if (bAutoReading && bShowReaderNoti)
			SmsReaderSettingPref.showNotification(this, true);
		
		try
		{
			// Fills the reader's before-sender and after-sender texts only when they are empty, so
			// custom texts survive.
			if(sp.getString(getString(R.string.PKEY_BEFORE_SENDER), "").equals(""))
				sp.edit().putString(getString(R.string.PKEY_BEFORE_SENDER), getString(R.string.TEXT_YOU_HAVE_A_MESSAGE_FROM)).commit();
			
			
			if(sp.getString(getString(R.string.PKEY_AFTER_SENDER), "").equals(""))
				sp.edit().putString(getString(R.string.PKEY_AFTER_SENDER), getString(R.string.TEXT_AND_THE_MESSAGE_READ)).commit();
		}
		catch (Exception e) {
		}
		
		//Update default autoreply message
		try
		{			
			// Seeds defaults only while the current reply is empty. Keys are PKEY_OLD_MSG followed
			// by 0, 1 or 2, and the current reply becomes the first default.
			String strText = sp.getString(getString(R.string.PKEY_REPLY_MSG), "");
			if(strText.equals(""))
			{
				for (int i = 0; i < 3; i++) 
					sp.edit().putString(getString(R.string.PKEY_OLD_MSG) + i, getString(Msg_Res[i])).commit();
				sp.edit().putString(getString(R.string.PKEY_REPLY_MSG), getString(Msg_Res[0])).commit();
			}			
		}
		catch (Exception e) {
		}
    }
	
	/**
	 * Points the shared static HISTORY_TABLE_NAME at the given table before querying, because
	 * queryAllHistory reads whichever table it names. The static is left at the last table
	 * queried, which is "fwd_history" after onResume. Returns " (n)" with n as the row count, or "
	 * (0)" on any failure.
	 */
	private String getHistoryCountString(String sTableName)
    {
    	int iHistoryCnt = 0;
    	MyDatabase hDB = null;
		Cursor c = null;
		try
		{
			hDB = new MyDatabase(this);
			MyDatabase.HISTORY_TABLE_NAME = sTableName;
			c = hDB.queryAllHistory();		
			iHistoryCnt = c.getCount();
		}
		catch (Exception e) 
		{
		}
		
		if (c != null)
			c.close();
		if (hDB != null)
			hDB.close();
		return " (" + iHistoryCnt + ")";
    }
	
	/**
	 * The uninstall target follows bFoundJapanVersion, matching the package whose backup was
	 * imported.
	 */
	public void showUninstallOldVersionAlertDialog()
	{
		AlertDialog.Builder b= new AlertDialog.Builder(this);
		b.setTitle(R.string.app_name);
		b.setIcon(android.R.drawable.ic_dialog_alert);
		b.setMessage(R.string.TEXT_UNINSTALL_FREE_VER_MSG);
		b.setPositiveButton(R.string.TEXT_Yes, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				 Uri packageURI = Uri.parse("package:" + (bFoundJapanVersion ? "com.valdafen.autosmsjp" : "com.valdafen.autoresponder"));
				 Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
				 startActivity(uninstallIntent);  
			}
		});
		b.setNegativeButton(R.string.TEXT_No, null);
		AlertDialog al = b.create();
		al.show();
	}

	/**
	 * Refreshes the history counts on every resume, so returning from a feature screen shows
	 * current totals.
	 */
	@Override
	public void onResume(){
		try {
			btSetUp.setText(getString(R.string.BT_AUTO_REPLY) + getHistoryCountString("history"));
			btForward.setText(getString(R.string.BT_FORWARD) + getHistoryCountString("fwd_history"));
		} catch (Exception e) {
		}
		
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (mChecker != null)
        {
	        mChecker.onDestroy();
        }
	}
	
	/**
	 * Dispatches by view reference. The licence-dialog buttons are null until that dialog is first
	 * built, so their comparisons only match after showDialog has run.
	 */
	@Override
	public void onClick(View v) {
		
		if (v == btSetUp){
			// Resets the shared table name that getHistoryCountString leaves behind, so each
			// history screen reads its own table.
			MyDatabase.HISTORY_TABLE_NAME = "history";
			Intent intent = new Intent(this, AutoReplyTabFragActivity.class);
			startActivity(intent);
		}
		else 
			if (v == btForward){
				MyDatabase.HISTORY_TABLE_NAME = "fwd_history";
				Intent intent = new Intent(this, ForwarderTab.class);
				startActivity(intent);
			}
			else 
				if (v == btTemplate){
					Intent intent = new Intent(this, TemplateTab.class);
					startActivity(intent);
				}
				else if (v == btScheduler){					
					Intent intent = new Intent(this, ScheduleTabFragActivity.class);
					startActivity(intent);			
				}
				else if (v == btSmsReader){					
					Intent intent = new Intent(this, SmsReader.class);
					startActivity(intent);			
				}				
				else if (v == btInstantSms){						
					Intent intent = new Intent(this, InstantMessage.class);
					startActivity(intent);			
				}				
				else				
					if (v == btAbout){		
						// Loads the revision page for the stored locale, using "en" when none is
						// stored.
						String sLocale = sp.getString(getString(R.string.PKEY_LOCALE), "en" );
						
						View view = View.inflate(v.getContext(), R.layout.help_layout_webview, null);
						WebView wvHelp = (WebView)view.findViewById(R.id.wvHelp);
						wvHelp.loadUrl("file:///android_asset/revision-" + sLocale + ".html");
						
						AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext()); 
						builder.setView(view);
						builder.setPositiveButton(R.string.TEXT_OK, null);
						try {
				        	PackageInfo pki = v.getContext().getPackageManager().getPackageInfo(
				                    getPackageName(), 0);
				        	builder.setTitle(getString(R.string.TEXT_VERSION) +
									" " + pki.versionName);					  
						} catch (Exception e) {
							builder.setTitle(getString(R.string.TEXT_VERSION));			  			  
						}
						builder.setIcon(android.R.drawable.ic_dialog_info);
						AlertDialog al = builder.create();	
						al.show();
					}
					else if (v == btCheckLicence)
					{
						// Retry path: closes the licence dialog, shows the existing progress
						// dialog again if there is one, and re-runs the check with the same
						// checker.
						dismissDialog(DIALOG_LICENCE_ID);
						
		        		if (pd != null)
		        		{        		
		        			pd.show();
		        		}
		        		
		        		doCheck();	
					}
					else if (v == btUninstall)
					{
						
						 // Opens the system uninstall screen for this app's own package.
						 Uri packageURI = Uri.parse("package:com.valdafen.autosms");
						 Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
						 startActivity(uninstallIntent); 
					}
					else if (v == btBuy)
					{
						// Opens this app's page in the store through a market URI.
						final String pName = "com.valdafen.autosms";
						Intent goToMarket = new Intent(Intent.ACTION_VIEW)
						.setData(Uri.parse("market://details?id=" + pName));
						startActivity(goToMarket);
					}
					else if (v == btGetFree)
					{
						
							final String pName = "com.valdafen.autoresponder";
							Intent goToMarket = new Intent(Intent.ACTION_VIEW)
							.setData(Uri.parse("market://details?id=" + pName));
							startActivity(goToMarket);
					}
					else if (v == btOverFlow){
						showPopupMenuMain();
					}

	}
	
	/**
	 * Agree saves the current version code and then runs first-time setup, so later launches of
	 * the same version skip the dialog. Disagree finishes the activity.
	 */
	private void showTermAndConditionDlg() {
		View view = View.inflate(this, R.layout.help_layout_webview, null);
		WebView wvHelp = (WebView)view.findViewById(R.id.wvHelp);
		wvHelp.loadUrl("file:///android_asset/disclaimer.html");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setView(view);
		builder.setPositiveButton(R.string.TEXT_Agree, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				sp.edit()		
				.putInt(getString(R.string.PKEY_VERSION_CODE), AutoSmsPreference.CURRENT_VERSION_CODE)
				.commit();
				StartInitForFistTime();
			}
    	});
		builder.setNegativeButton(R.string.TEXT_DisAgree, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
    	});
		builder.setTitle(R.string.TEXT_Disclaimer);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		AlertDialog al = builder.create();	
		al.show();
	}

	// Restarts this activity so a new locale takes effect.
	private void restartActivity() {
		// Finishes before starting the new instance, so onCreate runs again and Util.setLocale
		// applies the stored locale.
		finish();
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

    /**
     * Receives the licence outcome. Allow stores the code for later launches and closes the
     * progress dialog. The two failure paths close it and open the licence dialog, and only
     * dontAllow first checks whether the activity is finishing.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        @Override
        public void allow(int policyReason) {
            // Writing the hex code here is what lets the next onCreate skip the check on this
            // device.
            sp.edit()
            	.putString(PKEY_LICENCE, Long.toHexString(lLicenceCode))
            	.commit();
            
            if (!isFinishing()) {
                // Don't update UI if Activity is finishing.
                displayResult(getString(R.string.allow));
            }
        }

        @Override
        public void dontAllow(int policyReason) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }

            displayResult(getString(R.string.dont_allow));
            // Should not allow access: show the licence dialog.
            showDialog(DIALOG_LICENCE_ID);
        }

        @Override
        public void applicationError(int errorCode) {
            displayResult(getString(R.string.dont_allow));
            showDialog(DIALOG_LICENCE_ID);
        }
    }
    
    /**
     * Depends on the mChecker and mLicenseCheckerCallback built in onCreate; the retry button
     * calls it again.
     */
    private void doCheck() {
        mChecker.checkAccess(mLicenseCheckerCallback);
    }

    /**
     * Ignores the result text; it only posts dismissal of the progress dialog through the handler
     * created on the UI thread, so the dismissal runs there whichever thread calls back.
     */
    private void displayResult(final String result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() 
            {
            	if (pd != null)
            	{        		
        	        pd.dismiss();
            	}
            	
            }
        });
    }
    
    /**
     * ID shared by showDialog, dismissDialog and onCreateDialog for the licence dialog.
     */
    private final int DIALOG_LICENCE_ID = 0;
    /**
     * These buttons are assigned when the licence dialog is built and stay null before then.
     */
    private Button btCheckLicence = null;
    private Button btUninstall = null;
    private Button btBuy = null;
    private Button btGetFree = null;
    /**
     * Builds the licence dialog for its ID and wires its four buttons to this activity's onClick;
     * any other ID returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
		switch (id) {
		case DIALOG_LICENCE_ID:
			dialog.setContentView(R.layout.license_layout);
			btCheckLicence = (Button)dialog.findViewById(R.id.btCheckLicence);
			btCheckLicence.setOnClickListener(this);
			btUninstall = (Button)dialog.findViewById(R.id.btUninstall);
			btUninstall.setOnClickListener(this);
			btBuy = (Button)dialog.findViewById(R.id.btBuy);
			btBuy.setOnClickListener(this);
			btGetFree= (Button)dialog.findViewById(R.id.btGetFree);
			btGetFree.setOnClickListener(this);
			break;
		default:
			dialog = null;
		}
		
		return dialog;
	}

    /**
     * Created only when a licence check is started, so the retry and dismissal paths test it for
     * null.
     */
    private ProgressDialog pd = null;
	
	 /**
	  * Main items use 0 to 3, languages 20 to 28 and themes 30 to 32, so one onItemSelected can
	  * serve all three menus without clashes.
	  */
	 private final int
     //////// Main Panel Menu ///////////////
     SHARE = 0,
     BACKUP = 1,
     LANGUAGE = 2, 
     THEME = 3,
     
     ////// Menu language in main menu ////
     ENGLISH = 20, 
     JAPANESE = 21, 
     GERMAN = 22,     
     ITALY = 23,
     FRENCH = 24, 
     RUSSIAN = 25,
     DANISH = 26,
     CHINESE = 27,
     PORTUGUESE = 28,
     
     //////Menu Theme in main menu /////
     GREEN = 30, 
     BLACK = 31,
     PINK = 32;
	 
	 /**
	  * Locale codes used both as menu item tags and as the values stored under PKEY_LOCALE.
	  */
	 private final String
     strENGLISH = "en",     
     strJAPANESE = "ja",
     strGERMAN = "de",
     strITALY = "it",
     strFRENCH = "fr",
     strRUSSIAN = "ru",
     strDANISH = "da",
     strCHINESE = "zh",
     strPORTUGUESE = "pt";
	 
	 private void showPopupMenuMain() {
		
		    PopupMenu pMenu;
	        // The same index that marks the current item in the theme menu is passed to each popup
	        // menu built here.
	        pMenu = new PopupMenu(this, Util.iPopMenuPanelBgIndex);
	        pMenu.setOnItemSelectedListener(this);
	        pMenu.add(SHARE, R.string.MTIT_SHARE_APP).setIcon(getResources().getDrawable(R.drawable.ic_menu_share));
	        pMenu.add(BACKUP, R.string.TEXT_Backup_and_Restore).setIcon(getResources().getDrawable(R.drawable.ic_menu_save));
	      
	        pMenu.add(LANGUAGE, R.string.TEXT_Language).setIcon(getResources().getDrawable(R.drawable.ic_menu_more));	        
	        pMenu.add(THEME, R.string.TEXT_Theme).setIcon(getResources().getDrawable(R.drawable.ic_menu_more));
	        pMenu.show(null, 0);	      	
	}
	 
	 private void showPopupMenuLanguage() {
		
		    PopupMenu pMenu;	        
	        pMenu = new PopupMenu(this, Util.iPopMenuPanelBgIndex);
	        pMenu.setOnItemSelectedListener(this);
	        
	        pMenu.add(ENGLISH, R.string.English).setTag(strENGLISH);	        
	        pMenu.add(JAPANESE, R.string.Japanese).setTag(strJAPANESE);	        
	        pMenu.add(GERMAN, R.string.German).setTag(strGERMAN);
	        pMenu.add(ITALY, R.string.Italian).setTag(strITALY);
	        pMenu.add(FRENCH, R.string.French).setTag(strFRENCH);
	        pMenu.add(RUSSIAN, R.string.Russian).setTag(strRUSSIAN);
	        pMenu.add(DANISH, R.string.Danish).setTag(strDANISH);
	        pMenu.add(CHINESE, R.string.Chinese).setTag(strCHINESE);
	        pMenu.add(PORTUGUESE, R.string.Portuguese).setTag(strPORTUGUESE);
	        
	        // The stored locale is matched against item tags to mark the current language.
	        String sLocale = sp.getString(getString(R.string.PKEY_LOCALE), "" );
	
	        pMenu.setSelectedItemTag(sLocale);
	        pMenu.show(null, 1);	      	
	}
	 
	 private void showPopupMenuTheme() {
			
		    PopupMenu pMenu;	        
	        pMenu = new PopupMenu(this, Util.iPopMenuPanelBgIndex);
	        pMenu.setOnItemSelectedListener(this);
	        pMenu.add(GREEN, R.string.TEXT_Green).setTag("0");
	        pMenu.add(BLACK, R.string.TEXT_Black).setTag("1");
	        pMenu.add(PINK, R.string.TEXT_Pink).setTag("2");	        
	        
	        // The current index as a string matches one of the tags "0", "1" or "2".
	        pMenu.setSelectedItemTag(Integer.toString(Util.iPopMenuPanelBgIndex));
	        pMenu.show(null, 1);	      	
	}

	/**
	 * Submenus for language and theme are opened from here and report their choices back to this
	 * same method.
	 */
	@Override
	public void onItemSelected(MenuItem item) {
		switch (item.getItemId()) {
				case SHARE:
					Intent intentShare = new Intent(Intent.ACTION_SEND);
			        intentShare.putExtra(Intent.EXTRA_TEXT, getString(R.string.TEXT_SHARE_APP_MESSAGE));
			        intentShare.setType("text/plain");
			        startActivity(Intent.createChooser(intentShare, getString(R.string.TEXT_SHARE_THIS_APP_WITH_FIRENDS)));
					break;
					
				case BACKUP:
					Intent intentBackup = new Intent(this, BackupActivity.class);
					startActivity(intentBackup);
					break;
					
				case LANGUAGE:
					showPopupMenuLanguage();
					break;
					
				case THEME:
					showPopupMenuTheme();
					break;
					
				// Each language case stores its code and then restarts, because the locale is
				// applied only in onCreate.
				case ENGLISH:
					sp.edit().putString(getString(R.string.PKEY_LOCALE), strENGLISH).commit();
					restartActivity();
					break;
					
				case JAPANESE:
					sp.edit().putString(getString(R.string.PKEY_LOCALE), strJAPANESE).commit();
					restartActivity();
					break;
					
				case GERMAN:
					sp.edit().putString(getString(R.string.PKEY_LOCALE), strGERMAN).commit();
					restartActivity();
					break;
					
				case ITALY:
					sp.edit().putString(getString(R.string.PKEY_LOCALE), strITALY).commit();
					restartActivity();
					break;
					
				case FRENCH:
					sp.edit().putString(getString(R.string.PKEY_LOCALE), strFRENCH).commit();
					restartActivity();
					break;
					
				case RUSSIAN:
					sp.edit().putString(getString(R.string.PKEY_LOCALE), strRUSSIAN).commit();
					restartActivity();
					break;
					
				case DANISH:
					sp.edit().putString(getString(R.string.PKEY_LOCALE), strDANISH).commit();
					restartActivity();
					break;
					
				case CHINESE:
					sp.edit().putString(getString(R.string.PKEY_LOCALE), strCHINESE).commit();
					restartActivity();
					break;
					
				case PORTUGUESE:
					sp.edit().putString(getString(R.string.PKEY_LOCALE), strPORTUGUESE).commit();
					restartActivity();
					break;
					
				// Each theme case stores its tag value and then hands the matching theme constant
				// to Util.changeToTheme.
				case GREEN:
					sp.edit().putString(PKEY_THEME, "0").commit();
					Util.changeToTheme(this, Util.THEME_GREEN);
					break;
					
				case BLACK:
					sp.edit().putString(PKEY_THEME, "1").commit();
					Util.changeToTheme(this, Util.THEME_BLACK);
					break;
					
				case PINK:
					sp.edit().putString(PKEY_THEME, "2").commit();
					Util.changeToTheme(this, Util.THEME_PINK);
					break;
					
			default:
				break;
		}
	}

}
