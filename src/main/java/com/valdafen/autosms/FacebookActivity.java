/*
 * Imports friends' birthdays into the local database through the Facebook SDK. onCreate restores
 * any saved access token from this activity's private preferences, then starts authorization for
 * the friends_birthday permission. On success the listener saves the token, runs an FQL query for
 * each friend's name and birthday_date, and inserts one row for each friend who has a date.
 * Success, error and cancel all end the activity; error and cancel show a toast first.
 * onActivityResult hands results back to the SDK so the listener fires, and onDestroy closes the
 * database.
 */
package com.valdafen.autosms;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mDB = new MyDatabase(this);
        BDayMessage = getString(R.string.TEXT_Happy_Birthday);

        // Restore any stored access token
        mPrefs = getPreferences(MODE_PRIVATE);
        // A missing token stays null and a missing expiry stays 0, and each is applied to the
        // session only when it was stored.
        String access_token = mPrefs.getString("access_token", null);
        long expires = mPrefs.getLong("access_expires", 0);
        if(access_token != null) {
            facebook.setAccessToken(access_token);
        }
        if(expires != 0) {
        	facebook.setAccessExpires(expires);
        }
        facebook.isSessionValid();

        facebook.authorize(this, new String[] { "friends_birthday" }, new Facebook.DialogListener() {	
			@Override
			public void onComplete(Bundle values) {
	            SharedPreferences.Editor editor = mPrefs.edit();
	            editor.putString("access_token", facebook.getAccessToken());
	            editor.putLong("access_expires", facebook.getAccessExpires());
	            // commit writes synchronously, so the token is saved even though finish follows
	            // soon after.
	            editor.commit();
				
				Bundle params = new Bundle();
				try {
					String fql_query_url = "select name, birthday_date from user where uid in (select uid2 from friend where uid1=me())";
					params.putString("q", fql_query_url);
			        
					JSONObject jsonResponse = new JSONObject(facebook.request("fql", params));
					JSONArray d = jsonResponse.getJSONArray("data");
					
					if(d != null) {
				        for (int i = 0; i < d.length(); i++) {
				        	// get name
				        	String name = d.getJSONObject(i).getString("name");
				        	// get birthday
				        	String birthday_date = d.getJSONObject(i).getString("birthday_date");
				        	// org.json returns a JSON null as the text "null", so friends whose
				        	// birthday is not visible are skipped.
				        	if(birthday_date.equals("null")) {
				        		continue;
				        	} else {
				        		// A five-character date has a month and day but no year, so a
				        		// placeholder year is added before the fixed suffix: "03/14"
				        		// becomes "03/14/1900/07/00/00", and "03/14/1985" becomes
				        		// "03/14/1985/07/00/00".
				        		if(birthday_date.length()==5) {
				        			birthday_date += "/1900";
				        		}	        		
				        		birthday_date += "/07/00/00";
				                // insert to DB
				        		mDB.insertBirthday(0, name, birthday_date, "", BDayMessage, 0);
				        	}
				        }
					}
					
				} catch (Exception e) {
					// Any failure in the request or the parsing stops the loop, and rows inserted
					// before it stay in the database.
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
				
				finish();
			}
			
			@Override
			public void onFacebookError(FacebookError error){	
				Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
				finish();
			}
			
			@Override
			public void onError(DialogError e){
				Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				finish();
			}
							
			@Override
			public void onCancel() {
				Toast.makeText(getApplicationContext(), "Cancel", Toast.LENGTH_LONG).show();
				finish();				
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mDB!=null) {
			mDB.close();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Lets the SDK finish an authorization started from this activity, which in turn calls the
		// listener set up in onCreate.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");	

	String FILENAME = "AndroidSSO_data";
	private SharedPreferences mPrefs;
	private MyDatabase mDB = null;
	private String BDayMessage;
}
