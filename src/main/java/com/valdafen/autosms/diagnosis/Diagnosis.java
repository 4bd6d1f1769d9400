/*
 * Finds other apps that register for incoming SMS at the highest possible priority, for a
 * diagnosis screen. getConflictAppList queries receivers for the SMS_RECEIVED broadcast and drops
 * names containing the app's own package prefix. It maps each remaining receiver to a display
 * label and its raw name. Labels are found by trying ever shorter dotted prefixes of that name as
 * installed package names.
 */
package com.valdafen.autosms.diagnosis;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Diagnosis {
	private PackageManager mPackageManager;

	public Diagnosis(Context context) {
		super();
		mPackageManager=context.getPackageManager();
	}
	
	public List<ResolveInfo> getPackages() {
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		List<ResolveInfo> resolveInfo = mPackageManager.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);
		
		List<ResolveInfo> retval;
		//If Has Packages
		if (!resolveInfo.isEmpty()) {
			retval = new ArrayList<ResolveInfo>();
			for (ResolveInfo resInfo : resolveInfo) {
				// No priority can exceed Integer.MAX_VALUE, so this keeps only receivers at
				// exactly that value; an empty query result is returned unchanged.
				if (resInfo.priority >= Integer.MAX_VALUE) {
					retval.add(resInfo);									
			        }					
				Log.v("ResInfo", resInfo.toString());
			} 
		} else {
			retval = resolveInfo;
		}
		
		return retval;
	}
 
	private String getReceiverName(ResolveInfo resloveInfo) {
		String retVal = "";
		try {
			// Takes the second space-separated token of the ResolveInfo's string form; if there is
			// none, the exception is swallowed and the empty string is returned.
			retVal = resloveInfo.toString().split(" ")[1];
		} catch(Exception e) {}
		return retVal;
	}
	
	private List<String> getPossiblePackageNames(ResolveInfo resloveInfo) {
		List<String> retVal = new ArrayList<String>();
		String s = resloveInfo.toString();
		try {
			String[] sPacName = s.split(" ")[1].split("\\.");
			int iLength = sPacName.length;
			// Drops one trailing segment per pass, longest first: a.b.c.d gives a.b.c, then a.b,
			// then a, while a name with no dot gives an empty list.
			while(iLength > 1) {
				--iLength;
				StringBuilder sb = new StringBuilder();
				sb.append(sPacName[0]);
				for(int i = 1; i < iLength; ++i) {
					sb.append('.');
					sb.append(sPacName[i]);
				}
				retVal.add(sb.toString());				
				Log.v("package", sb.toString());
			}
		} catch(Exception e) {}
		
		return retVal;
	}
	
	private String getAppName(ResolveInfo resolveInfo) {
		String appName = null;
         
		List<String> lsAllPackages = getPossiblePackageNames(resolveInfo);
		if(!lsAllPackages.isEmpty()) {
			for(String packageName:lsAllPackages) {
				if(appName == null) {
					try {
						// The first prefix that is an installed package supplies the label; failed
						// lookups are ignored and the next prefix is tried.
						ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(packageName, 0);
						appName = (String) mPackageManager.getApplicationLabel(applicationInfo);					
					}
					catch (Exception e) {}
				} else break;
			}
		}
		 if(appName == null) appName = "Unknown App";
		return appName;
	}

	public List<HashMap<String, String>> getConflictAppList() {
		List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();	
		
		// On KitKat and later no query is made and the list is always empty.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			List<ResolveInfo> resolveInfo = getPackages();
			
			if (!resolveInfo.isEmpty()) {
				for (ResolveInfo resInfo : resolveInfo) {					
					String ReceiverName = getReceiverName(resInfo);
					if(!ReceiverName.contains("com.valdafen.")){
					 HashMap<String, String> map = new HashMap<String, String>();
		                map.put("appname", getAppName(resInfo));
		                map.put("rawdesc", ReceiverName);
		                fillMaps.add(map);
					}			
		        }					
			} 
		}
		
		return fillMaps;
	}
}
