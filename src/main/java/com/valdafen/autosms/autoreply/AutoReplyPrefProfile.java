/*
 * Lists the auto-reply profiles from the database, lets the user create, rename, set up or delete
 * them, and switches each profile on or off with its toggle button. Turning a profile on reads its
 * schedule row, works out concrete start and stop times, stores them with an ON status, and
 * schedules start and stop broadcasts through AlarmManager keyed by the profile id. The activity
 * keeps one cursor, profileCursor, open between onResume and onPause. The quick action and toggle
 * listeners look up the tapped row in that cursor by list position. The static helpers open and
 * close their own MyDatabase on each call, so other components can call them without this
 * activity.
 */
package com.valdafen.autosms.autoreply;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valdafen.autosms.MyDatabase;
import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;

import java.util.Calendar;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * Row actions work only while profileCursor is open; onPause closes it and sets it to null, so a
 * late tap after pausing does nothing.
 */
public class AutoReplyPrefProfile extends Activity implements View.OnClickListener
{
    private Context ct;
    /**
     * Shared database helper, created in onCreate and closed in onDestroy; listeners recreate it
     * if they find it null.
     */
    private MyDatabase myDB = null;
    /**
     * Cursor over all profiles, replaced by each refreshListView; column 0 is read as the profile
     * id and column 1 as its name.
     */
    private Cursor profileCursor = null;
    private QuickAction mQuickAction;

    /**
     * Action ids given to the three quick action items and matched in onItemClick.
     */
    private static final int ID_SETUP = 1;
    private static final int ID_CHANGE_NAME = 2;
    private static final int ID_DELETE = 3;

    // pkey -- profile database key
    public static final String PROFILE_ID = "profile_id";

    private ListView lvProfile;
    private Button btNewProfile;
    private EditText etText;
    private TextView tvMsgSize;
    private TextView tvInfo, tvTip;

    private SharedPreferences sp;
    /**
     * Bit flags from the "pkey_menu_opened" preference; the bit with value 8 records that the
     * options menu has been opened once.
     */
    private int imenu_flag;

    // OnItemClickListener for the quick action
    private QuickAction.OnActionItemClickListener mQuickActionOnActionItemClickListener = new QuickAction.OnActionItemClickListener()
    {
        @Override
        public void onItemClick(QuickAction quickaction, int pos, int actionId)
        {
            // The tag set on mQuickAction is the list position of the tapped row, so each case
            // first moves profileCursor there before reading column 0.
            if(profileCursor != null)
            {
                switch (actionId) {
                case ID_SETUP: {
                    long profileID;

                    // get the corresponding profile from the click
                    profileCursor.moveToPosition((Integer) quickaction.getTag());

                    profileID = profileCursor.getLong(0);

                    // restore active profile datas
                    Util.restoreProfile(ct, profileCursor.getLong(0));
                    // The profile is switched off and its alarms cancelled before its settings are
                    // edited, so it must be turned on again afterwards.
                    setRunningProfileOff(ct, profileID);

                    // open the setup tabs for the selected profile
                    Intent i_setup_tabs = new Intent(ct, SetupTab.class);
                    i_setup_tabs.putExtra(PROFILE_ID, profileCursor.getLong(0));
                    startActivity(i_setup_tabs);
                    break;
                }
                // The cursor stays on the selected row because showInputDialog reads column 1 from
                // it to prefill the current name.
                case ID_CHANGE_NAME:
                    // get the corresponding profile from the click
                    profileCursor.moveToPosition((Integer) quickaction.getTag());
                    // remember the selected profile id
                    profile_id = profileCursor.getLong(0);
                    // Tells the shared OK handler to rename profile_id instead of inserting a new
                    // row.
                    bNewProfile = false;
                    // ask for the new profile name
                    showInputDialog(ct);

                    break;

                case ID_DELETE:
                    if (myDB != null) {
                        // get the corresponding profile from the click
                        profileCursor.moveToPosition((Integer) quickaction.getTag());

                        // delete the selected profile
                        profile_id = profileCursor.getLong(0);
                        // Cancels the profile's alarms and marks it off before the row is removed.
                        setRunningProfileOff(ct, profile_id);
                        myDB.deleteProfile(profile_id);

                        // refresh the view
                        refreshListView();
                    }
                    break;
                default:
                    break;
                }
            }
        }
    };

    /**
     * Filled only by the TextWatcher in showInputDialog and read by the dialog's OK button.
     */
    private String inputText = null;
    /**
     * Id of the profile being renamed or deleted, or of the row just inserted by the OK button;
     * later steps in that handler use it for the widget update and Util.newProfile.
     */
    private long profile_id;
    /**
     * Set by the new-profile button and cleared by the rename action; the dialog's prefill and its
     * OK handler both branch on it.
     */
    private boolean bNewProfile = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        Util.onActivityCreateSetTheme(AutoReplyPrefProfile.this);
        Util.setLocale(getBaseContext());

        setContentView(R.layout.auto_reply_pref_profile_layout);
        ct = this;

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        myDB = new MyDatabase(this);

        btNewProfile = (Button) findViewById(R.id.btNewProfile);
        btNewProfile.setOnClickListener(this);

        tvInfo = (TextView) findViewById(R.id.tvInfo);
        tvTip = (TextView) findViewById(R.id.tvTip);

        // get listView ready
        lvProfile = (ListView) findViewById(R.id.lvProfile);

        // prepare the quickactions stuffs
        ActionItem nextItem = new ActionItem(ID_SETUP,
                getString(R.string.TEXT_SETTING), getResources()
                        .getDrawable(android.R.drawable.ic_menu_preferences));
        ActionItem acceptItem = new ActionItem(ID_CHANGE_NAME,
                getString(R.string.MTIT_CHANGE_PROFILE), getResources()
                        .getDrawable(android.R.drawable.ic_menu_edit));
        ActionItem uploadItem = new ActionItem(ID_DELETE,
                getString(R.string.TEXT_Delete), getResources()
                        .getDrawable(android.R.drawable.ic_menu_delete));

        // create mQuickAction
        mQuickAction = new QuickAction(this);

        // add action items into mQuickAction
        mQuickAction.addActionItem(nextItem);
        mQuickAction.addActionItem(acceptItem);
        mQuickAction.addActionItem(uploadItem);

        // Set listener for action item clicked
        mQuickAction.setOnActionItemClickListener(mQuickActionOnActionItemClickListener);

        // The menu tip toast appears on each create until the bit with value 8 is saved by
        // onCreateOptionsMenu.
        imenu_flag = sp.getInt("pkey_menu_opened", 0);
        if ((imenu_flag & 8) == 0)
            // show tips to inform new user to use the menu
            Toast.makeText(this, R.string.TEXT_Menu_Tip, Toast.LENGTH_SHORT)
                    .show();
    }

    @Override
    public void onDestroy() {
        // Closing the cursor before the database ensures no open cursor outlives its helper.
        if (profileCursor != null) profileCursor.close();
        if (myDB != null) myDB.close();

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == btNewProfile) {
            // when creating a new profile, we automatically put "New Profile"
            // as profile name, the user can modify this later
            bNewProfile = true;
            // The dialog prefills a default name, and the OK handler inserts a row instead of
            // renaming.
            showInputDialog(v.getContext());

        }
    }

    private void showInputDialog(final Context context)
    {
    	// Nothing is shown while profileCursor is null, for example between onPause and the next
    	// onResume.
    	if (profileCursor != null)
    	{
    		if (myDB == null) myDB = new MyDatabase(context);

    		View v = View.inflate(context, R.layout.msg_template_dialog_layout, null);
	        etText = (EditText)v.findViewById(R.id.etMyCustPrefText);	        
	                
	        tvMsgSize = (TextView)v.findViewById(R.id.tvMsgSize);
	        tvMsgSize.setText(" ");
	        	        
	        // The watcher is attached before setText below so that the prefill also passes through
	        // afterTextChanged and resets inputText. Otherwise a value left over from an earlier
	        // dialog could be saved.
	        etText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    inputText = s.toString();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                        int count) {

                }
            });
	        
	        // For a rename, column 1 of the current cursor row is the existing name; the caller
	        // must already have moved the cursor to that row.
	        if (bNewProfile)
	        	etText.setText(R.string.TEXT_NEW_PROFILE);
	        else
	        	etText.setText(profileCursor.getString(1));
	
	        AlertDialog.Builder alb = new AlertDialog.Builder(context);
	    	alb.setTitle(R.string.TEXT_ENTER_PROFILE_NAME);
	        alb.setView(v);
	
	    	// Set up the buttons
	        alb.setPositiveButton(R.string.TEXT_OK, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Null or empty input falls back to the default new-profile string, so a
					// profile never gets an empty name through this path.
					if (inputText != null && !inputText.equals("")) {
						if (bNewProfile)
						{
							profile_id = myDB.insertProfile(0, inputText.trim(), 0, "0", 0, 0, 0, 0);
						}
						else	
							myDB.updateProfileName(profile_id, inputText.trim());
					}
					else {
						if (bNewProfile)
						{
							profile_id = myDB.insertProfile(0,
															getString(R.string.TEXT_NEW_PROFILE),
															0, "0", 0, 0, 0, 0);
						}
						else
							myDB.updateProfileName(profile_id, getString(R.string.TEXT_NEW_PROFILE));
					}
					
					// update widget
					Util.WidgetProfileUpdate(getApplicationContext(), profile_id, WidgetProfileUpdateService.FROM_ACTIVITY);
					
					// The list is requeried so that a new row or a renamed one shows at once.
					refreshListView();
					
					// updating active preference datas with the current profile id
	                if (bNewProfile)
						Util.newProfile(getApplicationContext(), profile_id);
				}
			});
	        // A null listener just dismisses the dialog and leaves the database unchanged.
	        alb.setNegativeButton(R.string.TEXT_CANCEL, null);
	        alb.create().show();    		
    	}    	
    }
    
    @Override
    public void onPause() {
        // Closing and nulling here pairs with the requery in onResume and disables the row
        // listeners while the activity is in the background.
        if (profileCursor != null) {
            profileCursor.close();
            profileCursor = null;
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        refreshListView();        

        super.onResume();
    }

    // this method refresh the whole view
    private void refreshListView() {
        // Maps the "name" column to the row's name view; the other row fields are filled by
        // bindView.
        final String[] from = new String[] { "name" };
        final int[] to = new int[] { R.id.tvProfileName };

        // close previous profileCursor if != null
        if (profileCursor != null) profileCursor.close();

        // get all profiles from database
        profileCursor = myDB.queryProfile(null, null,
                null, null);

        // get the adapter ready
        ProfileCursorAdapter adp = new ProfileCursorAdapter(this,
        		R.layout.auto_reply_pref_profile_item_layout,
        		profileCursor, from, to);

        // find listView in case it haven't been set
        if (lvProfile == null) lvProfile = (ListView) this.findViewById(R.id.lvProfile);
        // The adapter is rebuilt each time around the new cursor instead of swapping cursors.
        lvProfile.setAdapter(adp);
        
        // show or hide the tvInfo message
        if (profileCursor != null && profileCursor.getCount() > 0) {
            tvInfo.setVisibility(View.GONE);
        } else {
            tvInfo.setVisibility(View.VISIBLE);
        }
        
        // show the tip unless there are several profiles
        if (profileCursor != null && profileCursor.getCount() > 1) {
            tvTip.setVisibility(View.GONE);
        } else {
            tvTip.setVisibility(View.VISIBLE);
        }
        
    }

	/**
	 * Binds one list row per profile, showing its name, on/off state and schedule text, and
	 * attaches the click listeners that drive the quick action and the on/off toggle.
	 */
	public class ProfileCursorAdapter extends SimpleCursorAdapter {

		private int col_idx_profile_id;
		private int col_idx_profile_name;
		private int col_idx_status;

	    public ProfileCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
			// Column indexes are looked up once from the first cursor and reused for every row.
			col_idx_profile_id = c.getColumnIndex("_id");
			col_idx_profile_name = c.getColumnIndex("name");
			col_idx_status = c.getColumnIndex("status");
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView tvProfileName;
			TextView tvStartTime;
			TextView tvStopTime;
			TextView tvDuration;
			TextView tvRepeat;
			RelativeLayout rl1;
			ToggleButton tbOnOff;

			long iProfileId;
			String strProfileName;			

			tvProfileName = (TextView)view.findViewById(R.id.tvProfileName);
			tvStartTime = (TextView)view.findViewById(R.id.tvStartTime);
			tvStopTime = (TextView)view.findViewById(R.id.tvStopTime);
			tvDuration = (TextView)view.findViewById(R.id.tvDuration);
			tvRepeat = (TextView)view.findViewById(R.id.tvRepeat);

			rl1 = (RelativeLayout)view.findViewById(R.id.RelativeLayout1);
			// Listeners are attached on every bind because rows are recycled. They work out the
			// row position at click time through getPositionForView instead of capturing it here.
			rl1.setOnClickListener(relativeLayoutOnClickListener);

			tbOnOff = (ToggleButton)view.findViewById(R.id.tbOnOff);
			tbOnOff.setOnClickListener(tbOnOffOnClickListener);
			// A status of 1 shows the toggle as on; any other value shows it off.
			if(cursor.getInt(col_idx_status) == 1)
				tbOnOff.setChecked(true);
			else tbOnOff.setChecked(false);
			
			// Get all set datas
			iProfileId = cursor.getLong(col_idx_profile_id);
			strProfileName = cursor.getString(col_idx_profile_name);

			// Set datas to List items
			tvProfileName.setText(strProfileName);

			// Get profile schedule time
			String[] strText = getProfileScheduleTime(context, iProfileId);
			// The four entries are start, stop, duration and repeat text, in that order; see
			// getProfileScheduleTime.
			tvStartTime.setText(strText[0]);
			tvStopTime.setText(strText[1]);
			tvDuration.setText(strText[2]);				
			tvRepeat.setText(strText[3]);
		}
		
	    private View.OnClickListener tbOnOffOnClickListener = new View.OnClickListener()
	    {
	        public void onClick(View v)
	        {
	        	// The toggle has already changed its checked state when onClick runs, so isChecked
	        	// tells what the user asked for. Each failed check below sets the button back to
	        	// off.
	        	if (profileCursor != null && lvProfile != null)
	        	{
	        		if(myDB == null)
	        			myDB = new MyDatabase(v.getContext());

	        		// get item position for the specified view
	        		int pos = lvProfile.getPositionForView((View) v.getParent());
	        		// get Toggle Button
	        		ToggleButton tb = (ToggleButton)v;
	        		// with the position, get the correct data and refer to the corresponding rule
	        		profileCursor.moveToPosition(pos);

	        		// The id is read with getInt here, so it is taken as a 32-bit value before
	        		// being widened to long.
	        		long profileId = profileCursor.getInt(0);
	        		String profileName = profileCursor.getString(1);

	        		if(tb.isChecked())
	        		{
		        		// {0, 0} stands for "no usable schedule". An exception while reading or
		        		// parsing the schedule leaves it in place and ends in the invalid-schedule
		        		// toast.
		        		long[] lStartStopTime = {0, 0};
		        		
		        		try {
		        			lStartStopTime = getStartStopTime(v.getContext(), profileId);
		        		} catch(Exception e) {	        			
		        		}
		        		
		        		// getStartStopTimeForRepeat returns {0, 0} when start and stop fall in the
		        		// same minute, and unknown schedule types also leave zeros, so both cases
		        		// are rejected here.
		        		if(lStartStopTime[0] != 0 && lStartStopTime[1] != 0)
		        		{
		        			// A stop of -1 (the "Always" type) always passes; any other stop must
		        			// still be in the future.
		        			if(!isSheduleTimeValid(lStartStopTime[1])) {
		        				Toast.makeText(
		        						v.getContext(), 
		        						getString(R.string.SCHEDULE_TIME_INVALID_TEXT), 
		        						Toast.LENGTH_LONG).show();
		        				tb.setChecked(false);
		        			}
		        			else if(!isReplyMsgValid(v.getContext(), profileId)) {
		        				Toast.makeText(
		        						v.getContext(), 
		        						getString(R.string.NO_REPLY_MESSAGE_ERROR_TEXT), 
		        						Toast.LENGTH_LONG).show();
		        				tb.setChecked(false);		        				
		        			}
		        			else {
		        				// Check SMS and Phone Call Auto Reply Service On/Off Status,
		        				// if both of them are off, set both of them ON 
		        				checkAutoReplyServiceOnOff(v.getContext(), profileId);
		        				
		            			// The computed times are stored before the alarms are set, so the
		            			// database row and the pending broadcasts describe the same
		            			// window.
		            			myDB.updateProfileStartStopTime(profileId, lStartStopTime);
		            			myDB.updateProfileStatus(profileId, MyDatabase.PROFILE_STATUS_ON);
		            			setStartAlarm(v.getContext(), profileId, lStartStopTime[0]);
		            			// -1 means no end, so no stop alarm is set for an "Always"
		            			// profile.
		            			if(lStartStopTime[1] != -1)
		            				setStopAlarm(v.getContext(), profileId, lStartStopTime[1]);
		            			
		            			// Fire toast message to notify the user that the auto reply has started
		            			showToastAutoReplyStartTime(v.getContext(), profileName);
		        			}
		        		}
		        		else {
		        			Toast.makeText(
		        					v.getContext(), 
		        					getString(R.string.SCHEDULE_TIME_INVALID_TEXT), 
		        					Toast.LENGTH_LONG).show();
		        			tb.setChecked(false);
		        		}
	        		}
	        		else {
	        			// Switching off also fires a stop broadcast right away through
	        			// setRunningProfileOff.
	        			setRunningProfileOff(v.getContext(), profileId);
	        		}
	        		
					Intent i = new Intent(v.getContext(), WidgetProfileUpdateService.class);
					i.putExtra("call_from", WidgetProfileUpdateService.FROM_ACTIVITY);
					// Column 6 of the profile row is passed as the appWdgId extra to the widget
					// update service.
					i.putExtra("appWdgId", profileCursor.getInt(6));
					startService(i);
	        		
	        		// Update profiles in current Activity
	        		refreshListView();
	        	}
	        }
	    };
	    
	    private View.OnClickListener relativeLayoutOnClickListener = new View.OnClickListener() {
	        // Stores the row position as the quick action's tag, which onItemClick later uses to
	        // move profileCursor to the same row.
	        public void onClick(View v) {

	            // get item position for the specified view
	            int pos = lvProfile.getPositionForView((View) v.getParent());
	            // Set tag so we can read it later when the user clicked a qa's item
	            mQuickAction.setTag(pos);
	            // finally show the mQuickAction on the specified view
	            mQuickAction.show((View) v.getParent());
	        }
	    };	    
	
	}
	
	// ================ AUTO REPLY SERVICE ON/OFF PART ===================
	
	// Read DB for AutoReplyOnSchedule
	public static String[] readScheduleTime(Context context, long profile_id)
	{
		// Returns null when the pref row for this id is missing or the query gives no cursor;
		// callers treat null as "no schedule".
		String[] strList = (String[])null;
		MyDatabase mDB = new MyDatabase(context);

		Cursor c = mDB.queryPref("_id = ?", new String[] {Long.toString(profile_id)}, null, null);
		if(c != null)
		{
			if (c.getCount() > 0)
			{
				// Columns 5 to 11 of the pref row become entries 0 to 6. Entry 0 is the schedule
				// type code, 1 and 2 the repeat start and stop, 3 and 4 the specific start and
				// stop, 5 the repeat day mask, and 6 the duration in minutes, as used by
				// getStartStopTime.
				strList = new String[7];

				c.moveToFirst();
				strList[0] = c.getString(5);
				strList[1] = c.getString(6);
				strList[2] = c.getString(7);
				strList[3] = c.getString(8);
				strList[4] = c.getString(9);
				strList[5] = c.getString(10);
				strList[6] = c.getString(11);
			}
			c.close();
		}
		
		if (mDB != null) mDB.close();
		
		return strList;
	}
	
	public static long[] getStartStopTimeForRepeat(long start, long stop, int iRepeat) 
	{
		// Only the hour and minute of start and stop are kept and placed on today's date. Starting
		// from a stored start of 22:00 and stop of 06:00 gives today 22:00 and today 06:00 before
		// the adjustments below.
		Calendar calBuf = Calendar.getInstance();
		Calendar calStart = Calendar.getInstance();
		Calendar calStop = Calendar.getInstance();
		long lStartTime, lStopTime;
				
		calBuf.setTimeInMillis(start);
		calStart.set(Calendar.HOUR_OF_DAY, calBuf.get(Calendar.HOUR_OF_DAY));
		calStart.set(Calendar.MINUTE, calBuf.get(Calendar.MINUTE));
		calStart.set(Calendar.SECOND, 0);
		lStartTime = calStart.getTimeInMillis();

		calBuf.setTimeInMillis(stop);
		calStop.set(Calendar.HOUR_OF_DAY, calBuf.get(Calendar.HOUR_OF_DAY));
		calStop.set(Calendar.MINUTE, calBuf.get(Calendar.MINUTE));
		calStop.set(Calendar.SECOND, 0);
		lStopTime = calStop.getTimeInMillis();

		// The difference is in whole minutes, so start and stop less than a minute apart count as
		// equal.
		long diff = (lStartTime - lStopTime) / 1000 / 60;
		if(-1 < diff && diff < 1) {		// Start time and Stop time set same.
			// A new long[2] is {0, 0}, the value callers reject as an invalid schedule.
			return new long[2];
		}
		
		// A stop earlier than start means the window crosses midnight; in the 22:00 to 06:00
		// example, stop moves to tomorrow 06:00.
		if(calStop.before(calStart)) calStop.add(Calendar.DAY_OF_YEAR, 1);

		Calendar calCurrent = Calendar.getInstance();
		// Once today's window has ended, both ends move one day ahead to the next occurrence.
		if(! calCurrent.before(calStop))
		{
			calStart.add(Calendar.DAY_OF_YEAR, 1);
			calStop.add(Calendar.DAY_OF_YEAR, 1);
		}

		if(iRepeat > 0)
		{	// Repeat days are set.
			// Bit i of iRepeat marks the weekday whose Calendar DAY_OF_WEEK is i + 1, so the value
			// 1 is Sunday and the value 64 is Saturday.
			boolean[] repeatDays = new boolean[7];
			for(int i=0; i<7; i++) {
				if((iRepeat & (int)(Math.pow(2, i))) != 0)
					repeatDays[i] = true;
				else
					repeatDays[i] = false;
			}

			// count the days until the next repeat day
			int count = 0;			
			// Example: a mask of 2 (Monday only) with calStart on a Saturday starts at curDay 6,
			// steps to 0 and then to 1, giving count 2. The window then moves to Monday.
			int curDay = calStart.get(Calendar.DAY_OF_WEEK) - 1;
			// The count guard stops the walk after six steps when none of the low seven bits is
			// set, so the loop always ends.
			while(!repeatDays[curDay])
			{
				if(curDay < 6)
				{
					curDay++;
				}
				else
					curDay = 0;

				// Prevent from looping endless
				if(count >= 6) break;
				count++;
			}
			calStart.add(Calendar.DAY_OF_YEAR, count);
			calStop.add(Calendar.DAY_OF_YEAR, count);
		}
		
		// Times are read again because the calendars may have been moved by the day shifts above.
		lStartTime = calStart.getTimeInMillis();
		lStopTime = calStop.getTimeInMillis();
		
		return new long[] {lStartTime, lStopTime};
	}
	
	// Get ProfileStartStopTime
	// Return type is long array
	public static long[] getStartStopTime(Context context, long profile_id)
	{
		// Unknown type codes or a missing pref row leave {0, 0}, which the toggle handler treats
		// as an invalid schedule.
		long lStartTime = 0, lStopTime = 0;
				
		String[] strList = readScheduleTime(context, profile_id);
		
		if(strList != null)
		{
			switch(Integer.parseInt(strList[0]))
			{
			case 500:	// Specific Time
				lStartTime = Long.parseLong(strList[3]);
				lStopTime = Long.parseLong(strList[4]);
				break;
			
			case 999:	// Repeat
				long[] tmp = getStartStopTimeForRepeat(Long.parseLong(strList[1]), Long.parseLong(strList[2]), Integer.parseInt(strList[5]));
				lStartTime = tmp[0];
				lStopTime = tmp[1];
				break;
				
			case 30:
			case 60:
			case 120:
				lStartTime = System.currentTimeMillis();
				// The type code itself is the length in minutes; code 60 gives a stop 60 * 60 *
				// 1000 = 3,600,000 ms after now.
				lStopTime = lStartTime + Integer.parseInt(strList[0]) * 60 * 1000;
				break;

			case 480:	// Duration
				lStartTime = System.currentTimeMillis();
				// The length comes from entry 6 in minutes; 90 gives a stop 5,400,000 ms after
				// now.
				lStopTime = lStartTime + Integer.parseInt(strList[6]) * 60 * 1000;
				break;
				
			case 0:		// Always
				lStartTime = System.currentTimeMillis();
				// -1 marks an open-ended window; isSheduleTimeValid accepts it, and no stop alarm
				// is set for it.
				lStopTime = -1;
				break;				

			default: break;
			}
		}
		
		return new long[] {lStartTime, lStopTime};
	}

	// AutoReplyScheduler for Boot up
	public static void autoReplyScheduler(Context context)
	{
		MyDatabase myDB = new MyDatabase(context);
		// Only profiles with status 1 are read, earliest start first.
		Cursor cursorProfiles = myDB.queryProfile("status = 1", null, null, "start ASC");
		Calendar calCur, calStart;
		long lStartTime;
		
		if(cursorProfiles != null)
		{
			if(cursorProfiles.getCount() > 0)
			{
				cursorProfiles.moveToFirst();
				
				// The reference time is one minute before now with seconds cleared, and start
				// times are loaded into calStart for comparison with it.
				calCur = Calendar.getInstance();
				calCur.add(Calendar.MINUTE, -1);
				calCur.set(Calendar.SECOND, 0);
				calStart = Calendar.getInstance();
				
				final int colIdx_start_time = cursorProfiles.getColumnIndex("start");				
				do
				{
					lStartTime = cursorProfiles.getLong(colIdx_start_time);
					
					calStart.setTimeInMillis(lStartTime);
					calCur.before(calStart);
				} while(cursorProfiles.moveToNext());
			}
			cursorProfiles.close();
		}
		myDB.close();
	}
	
	public static void showToastAutoReplyStartTime(Context context, String profile_name)
	{
		Toast t = Toast.makeText(
				context, 
				context.getString(R.string.TEXT_STARTING) + " "+ profile_name, 
				Toast.LENGTH_LONG);
        // Shown at the top of the screen, centred horizontally.
        t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        t.show();		
	}
	
	public static void setRunningProfileOff(Context context, long profile_id)
	{
		MyDatabase mDB = new MyDatabase(context);
		
		// Zeroed start and stop times mark the profile as not scheduled in its row.
		mDB.updateProfileStatus(profile_id, MyDatabase.PROFILE_STATUS_OFF);
		mDB.updateProfileStartStopTime(profile_id, new long[] {0, 0});
		// Both pending alarms are removed first; setStopAlarm then schedules a fresh stop for the
		// current time. An RTC alarm whose time has already passed fires at once, so the stop
		// broadcast arrives right away.
		cancelAlarm(context, profile_id);
		setStopAlarm(context, profile_id, System.currentTimeMillis());
		
		if (mDB != null) mDB.close();
	}
	
	public static void checkAutoReplyServiceOnOff(Context context, long profile_id)
	{			
    	MyDatabase mDB = new MyDatabase(context);
		Cursor mCursor = mDB.queryPref("_id = "+profile_id,  null,  null,  null);
		
		if(mCursor != null) {
			if(mCursor.getCount() > 0) {
				mCursor.moveToFirst();
				// Boolean.parseBoolean gives false for null or any text other than "true"
				// (ignoring case), so missing values count as off.
				boolean bAutoSmsResponse = Boolean.parseBoolean(mCursor.getString(1));
				boolean bAutoPhoneResponse = Boolean.parseBoolean(mCursor.getString(2));										
				
				// When both reply kinds are off, both data1 and data2 are set to "true" so that
				// turning the profile on has some effect. If either is already on, the settings
				// are left unchanged.
				if(!bAutoSmsResponse && !bAutoPhoneResponse)
				{
					ContentValues cv = new ContentValues();
					cv.put("data1", Boolean.toString(true));
					cv.put("data2", Boolean.toString(true));
					mDB.updatePref(profile_id, cv);
				}
			}
			mCursor.close();				
		}

		if (mDB != null) mDB.close();			
	}
	
	public static boolean isReplyMsgValid(Context context, long profile_id)
	{
		boolean bUseDiffMsg;
		String sReplyMsg, sReplyMsg2;
		
    	MyDatabase mDB = new MyDatabase(context);
		Cursor mCursor = mDB.queryPref("_id = "+profile_id,  null,  null,  null);

		if(mCursor != null) {
			try { 
				if(mCursor.getCount() > 0) {
					mCursor.moveToFirst();
					// && binds tighter than ||, so the check fails when the first message (column
					// 3) is empty, or when column 15 is true and the second message (column 4) is
					// empty.
					bUseDiffMsg = Boolean.parseBoolean(mCursor.getString(15));
					sReplyMsg = mCursor.getString(3);
					sReplyMsg2 = mCursor.getString(4);
			
					if(sReplyMsg.equals("") || sReplyMsg2.equals("") && bUseDiffMsg) {
						if (mCursor != null) mCursor.close();
						if (mDB != null) mDB.close();
						return false;
					}
				}
			}
			catch (Exception e) {
				// Any exception, such as a null message string, counts as invalid. The cursor and
				// database are closed before returning.
				if (mCursor != null) mCursor.close();
				if (mDB != null) mDB.close();
				return false;
			}
			mCursor.close();
		}

		if (mDB != null) mDB.close();

		// A missing pref row or a null cursor still yields true.
		return true;
	}
	
	public static boolean isSheduleTimeValid(long lStop)
	{
		Calendar calCurrent = Calendar.getInstance();
		long lCurrent = calCurrent.getTimeInMillis();
		
		// Example: with now at 10:00, a stop at 09:59 is rejected and a stop at 10:01 is accepted.
		if(lStop == -1L || lCurrent < lStop) {
			return true;
		}
		else
			return false;
	}
	
	private String[] getProfileScheduleTime(Context context, long profile_id)
	{
		String[] strList;
		
		strList = readScheduleTime(context, profile_id);
		// Display defaults are " - " for start, stop and duration and the "none" string for
		// repeat; each schedule type fills only the entries it uses.
		String[] retVal = new String[] {
				" - ", 
				" - ",
				" - ",
				getString(R.string.TEXT_NONE)};
		
		if(strList != null)
		{
			switch(Integer.parseInt(strList[0]))
			{
			case 0:		// Schedule Type is "ALWAYS"
				retVal[2] = getString(R.string.TEXT_ALWAYS);
				break;
				
			case 500:	// Specific Time
				// Specific-time windows show date and time, while repeat windows below show only
				// times of day.
				long lStartTime = Long.parseLong(strList[3]);
				long lStopTime = Long.parseLong(strList[4]);
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(lStartTime);
				retVal[0] = DateFormat.getMediumDateFormat(context).format(cal.getTime()) + " "
						+ DateFormat.getTimeFormat(context).format(cal.getTime());
				cal.setTimeInMillis(lStopTime);
				retVal[1] = DateFormat.getMediumDateFormat(context).format(cal.getTime()) + " "
						+ DateFormat.getTimeFormat(context).format(cal.getTime());
				break;
				
			case 999:	// Repeat
				// Shows the next occurrence computed the same way as when the profile is switched
				// on.
				long[] tmp = AutoReplyPrefProfile.getStartStopTimeForRepeat(Long.parseLong(strList[1]), Long.parseLong(strList[2]), Integer.parseInt(strList[5]));
				cal = Calendar.getInstance();
				cal.setTimeInMillis(tmp[0]);
				retVal[0] = DateFormat.getTimeFormat(context).format(cal.getTime());
				cal.setTimeInMillis(tmp[1]);
				retVal[1] = DateFormat.getTimeFormat(context).format(cal.getTime());
				retVal[3] = Util.getRepeatDays(context, Integer.parseInt(strList[5]));
				break;

			case 30:	// Schedule Type is "30 Minutes"
				retVal[2] = getString(R.string.TEXT_30_MINUTES);
				break;
				
			case 60:	// Schedule Type is "1 Hour"
				retVal[2] = getString(R.string.TEXT_1_HOUR);
				break;
				
			case 120:	// Schedule Type is "2 Hours"
				retVal[2] = getString(R.string.TEXT_2_HOURS);
				break;
				
			case 480:	// Schedule Type is "Duration"
				// Example: 150 minutes shows as 2 hours and 30 minutes.
				int min = Integer.parseInt(strList[6]);
				int hour = min / 60;
				min = min % 60;
				
				retVal[2] = Integer.toString(hour) + Util.convertHourString(context, hour)
						+ Integer.toString(min) + Util.convertMinString(context, min); 
				break;
			
			default:
				break;
			}
		}
		
		return retVal;
	}
	
	public static void setStartAlarm(Context context, long iProfileId, long lStartTime)
	{
		AlarmManager alarms;
		Intent i;
		PendingIntent pi;

		alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		i = new Intent("com.valdafen.autosms.autoreply.START_BG_SERVICE");
		i.putExtra("profile_id", iProfileId);
		i.putExtra("Service_Mode", 1);
		// The request code is the profile id cast to int. With FLAG_UPDATE_CURRENT, a second call
		// for the same profile replaces the pending start alarm instead of adding a new one.
		pi = PendingIntent.getBroadcast(context, (int)iProfileId, i, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// RTC_WAKEUP wakes the device at the given wall-clock time.
		alarms.set(AlarmManager.RTC_WAKEUP, lStartTime, pi);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(lStartTime);
	}

	public static void setStopAlarm(Context context, long iProfileId, long lStopTime)
	{
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent i = new Intent("com.valdafen.autosms.autoreply.STOP_BG_SERVICE");
		i.putExtra("profile_id", iProfileId);
		// The stop intent uses a different action from the start intent with the same request
		// code, so both alarms can be pending for one profile at once.
		PendingIntent pi = PendingIntent.getBroadcast(context, (int)iProfileId, i, PendingIntent.FLAG_UPDATE_CURRENT);
		
		alarms.set(AlarmManager.RTC_WAKEUP, lStopTime, pi);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(lStopTime);
	}	

	/**
	 * Removes both pending alarms for a profile by rebuilding intents with the same actions and
	 * request code; extras are ignored when PendingIntents are matched.
	 */
	public static void cancelAlarm(Context context, long iProfileId)
	{
		AlarmManager alarms;
		Intent i;
		PendingIntent pi;
		
		alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		i = new Intent("com.valdafen.autosms.autoreply.START_BG_SERVICE");
		i.putExtra("profile_id", iProfileId);
		// Rebuilding with the same action and request code yields the PendingIntent that
		// setStartAlarm registered, which is what alarms.cancel needs.
		pi = PendingIntent.getBroadcast(context, (int)iProfileId, i, PendingIntent.FLAG_UPDATE_CURRENT);
		alarms.cancel(pi);
		
		i = new Intent("com.valdafen.autosms.autoreply.STOP_BG_SERVICE");
		i.putExtra("profile_id", iProfileId);
		pi = PendingIntent.getBroadcast(context, (int)iProfileId, i, PendingIntent.FLAG_UPDATE_CURRENT);
		alarms.cancel(pi);
	}	
	
	// ---------------------------------------------------------------------------
    // Menu
    // ---------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The first time the menu opens, the bit with value 8 is saved so that onCreate stops
        // showing the menu tip toast.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.autoreply_option_menu, menu);

        // if this is the first time the user click on the menu, get rid of the tip
        if ((imenu_flag & 8) == 0)
            sp.edit().putInt("pkey_menu_opened",
                    (imenu_flag | 8)).commit();

        // Returning true makes the inflated menu show.
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;

        // Items other than the options entry go to the superclass, whose result is returned.
        switch (item.getItemId()) {
        case R.id.itemOptions:
            Intent i_options = new Intent(this, AutoreplyOptions.class);
            startActivity(i_options);
            break;

        default:
            retval = super.onOptionsItemSelected(item);
        }

        return retval;
    }
}
