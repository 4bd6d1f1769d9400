/*
 * Runs a licensing check through the licensing library, but skips the server call when a code
 * derived from the device ID matches one saved earlier. startCheck derives the code and compares
 * its hex form with the value in default shared preferences. Only on a mismatch does it show a
 * non-cancelable progress dialog and start a LicenseChecker. The inner callback saves the code
 * when access is allowed. On refusal or error it shows a dialog offering retry, uninstall or store
 * pages. The owning activity should call onDestroy so the checker is released.
 */
package com.valdafen.autosms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class LicenceChecker {

	private static final String BASE64_PUBLIC_KEY ="YOUR_BASE64_PUBLIC_KEY";

	private static final byte[] SALT = new byte[] {
		
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0
			
	};
	
	private Context mContext;
	private String deviceId;
	private ProgressDialog pd=null;
	private AlertDialog alert=null;
	/**
	 * Set in startCheck and read later by the callback's allow, which saves its hex form, so it
	 * must be computed before any check runs.
	 */
	private long lLicenceCode;
	private SharedPreferences sp;
	private final String PKEY_LICENCE="pkey_lic";
	/**
	 * Stays null until startCheck finds no matching stored code; doCheck and onDestroy both go
	 * through this field.
	 */
	private LicenseChecker mChecker=null;
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private Activity mActivity;
	private Button btCheckLicence=null;
	private Button btUninstall=null;
	private Button btBuy=null;
	private Button btGetFree=null;
	
	
	
	
	public LicenceChecker(Context context,Activity activity)
	{
		this.mContext=context;
		this.mActivity=activity;
		this.sp=PreferenceManager.getDefaultSharedPreferences(mContext);
		
	}
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
		public void allow(int reason) {
			// Saving before the isFinishing test keeps the result even when the UI is gone, so the
			// next startCheck finds a match and makes no server call.
			sp.edit().putString(PKEY_LICENCE, Long.toHexString(lLicenceCode)).commit();
            if (mActivity.isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // Should allow user access.
            
            
            if(pd!=null)
				pd.dismiss();
            Util.AutoLog("AutoSMS License Allow");
            
        }

        public void dontAllow(int reason) {
            if (mActivity.isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // Should not allow access; show the licence dialog.

            if(pd!=null)
				pd.dismiss();
            
            showDialog() ;
            Util.AutoLog("AutoSMS License Dont Allow");
            
        }

        /**
         * Library errors are handled like a refusal: the progress dialog is dropped and the
         * licence dialog shown, without the isFinishing test used above.
         */
        public void applicationError(int errorCode) {
        	
        	if(pd!=null)
				pd.dismiss();
            showDialog() ;
        	
        }
    }
	
	public void startCheck()
	{
		String sLicense=sp.getString(PKEY_LICENCE, "");
		Util.AutoLog("sLicense "+sLicense);
		try {
			deviceId = android.provider.Settings.Secure.getString(
					mContext.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
			
			if(deviceId==null)
			{
				TelephonyManager mTelephonyMgr = (TelephonyManager) mContext
						.getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = mTelephonyMgr.getDeviceId();
			}
			// Reads the first seven characters as hex and shifts and scales them. For an ID
			// starting 0003000: 0x3000 = 12288, minus 8209 is 4079, plus 10 is 4089, times 32 is
			// 130848, saved as hex 1ff20. An ID shorter than seven characters, or not hex there,
			// throws into the catch below.
			lLicenceCode=Long.parseLong(deviceId.substring(0,7),16)-8209;
			lLicenceCode=(lLicenceCode+10)*32;
			Util.AutoLog("Licence Id "+Long.toHexString(lLicenceCode));
			
			// A match means an earlier check returned allow on this device, so no dialog or server
			// call is made.
			if(!sLicense.equals(Long.toHexString(lLicenceCode)))
			{
				// Kept in pd so the callbacks and the retry button can dismiss or re-show it; it
				// is not cancelable, so the user waits for a result.
				pd= new ProgressDialog(mContext);
				pd.setTitle("Licence Checker");
				pd.setMessage("Checking Licence...");
				pd.setCancelable(false);
				pd.show();
				Util.AutoLog(mContext.getPackageName());
				
				mLicenseCheckerCallback = new MyLicenseCheckerCallback();
				mChecker=new LicenseChecker(mContext,new ServerManagedPolicy(mContext,	new AESObfuscator(SALT, mContext.getPackageName(), deviceId)),BASE64_PUBLIC_KEY);
				doCheck();
				Util.AutoLog("licenseInit Checking");
			}
			
			
		}catch(Exception e){
			// Any failure while deriving the ID or creating the checker ends here; it is logged
			// and no licence check is started.
			if(pd!=null)
				pd.dismiss();
		
			Util.AutoLog("licenseInit "+e.toString());
		}
	}
	
	public void onDestroy()
	{
		if(mChecker!=null)
			mChecker.onDestroy();
	}
	
	private void doCheck() {
		mChecker.checkAccess(mLicenseCheckerCallback);
	}
	
	private void showDialog() {
		 alert = createDialog();
		alert.show();
	}

	private void dismissDialog() {
		if (alert != null) {
			alert.dismiss();
		}
	}
	
	private  AlertDialog createDialog() {
		AlertDialog.Builder alb = new AlertDialog.Builder(mContext);
		View v= View.inflate(mContext, R.layout.license_layout, null);
		alb.setView(v);
		alb.setTitle(R.string.app_name);
		
		btCheckLicence= (Button)v.findViewById(R.id.btCheckLicence);
		btCheckLicence.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Retry reuses the checker and progress dialog created in startCheck rather than
				// building new ones.
				dismissDialog();
				if(pd!=null)
					pd.show();
				
				doCheck();
				
			}
		});
		btUninstall= (Button)v.findViewById(R.id.btUninstall);
		btUninstall.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the system uninstall screen for this app's own package.
				Uri packageURI = Uri.parse("package:com.valdafen.autosms");
				Intent uninstallIntent =
				        new Intent(Intent.ACTION_DELETE, packageURI);
				mActivity.startActivity(uninstallIntent);
			}
		});
		btBuy= (Button)v.findViewById(R.id.btBuy);
		btBuy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent goToMarket = new Intent(Intent.ACTION_VIEW)
				.setData(Uri.parse("market://details?id=com.valdafen.autosms"));
				mActivity.startActivity(goToMarket);
			}
		});
		btGetFree= (Button)v.findViewById(R.id.btGetFree);
		btGetFree.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the store page of a different package from the one the Buy button shows.
				Intent goToMarket = new Intent(Intent.ACTION_VIEW)
				.setData(Uri.parse("market://details?id=com.valdafen.autoresponder"));
				mActivity.startActivity(goToMarket);
			}
		});
		
		return alb.create();
	}
	
}
