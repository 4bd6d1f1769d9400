/*
 * Shows the auto-reply profiles stored in MyDatabase as a list and lets the user create or rename
 * them, open one for editing, switch each on or off, and bulk-delete them. A ProfileCursorAdapter
 * binds each profile row, reading its pref row for status icons and schedule text. Turning a
 * profile on computes its start and stop times from the pref schedule columns, stores them, and
 * arms start and stop broadcasts with AlarmManager, while turning it off cancels them and fires a
 * stop at once. Delete mode, the selection map and the cursor are shared between the adapter and
 * the ItemListActivity button callbacks. onCreateView must run before onResume, because building
 * the cursor also updates the info and tip views.
 */
package com.valdafen.autosms.autoreply.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valdafen.autosms.ListViewTouchInterceptor;
import com.valdafen.autosms.MyDatabase;
import com.valdafen.autosms.R;
import com.valdafen.autosms.TitleTabsFragment;
import com.valdafen.autosms.Util;
import com.valdafen.autosms.autoreply.AutoreplyOptions;
import com.valdafen.autosms.autoreply.SetupTab;
import com.valdafen.autosms.autoreply.WidgetProfileUpdateService;
import com.valdafen.autosms.main.ItemListActivity;

import java.util.Calendar;

/**
 * Receives the title-bar, action-bar, back-key and overflow callbacks that ItemListActivity
 * forwards to this list.
 */
public class ProfilePrefFragment 
		extends Fragment 
		implements
		ItemListActivity.OnTitleButtonActClickListener, 
		ItemListActivity.OnTitleButtonDeleteClickListener, 
		ItemListActivity.OnActionButtonSelectClickListener, 
		ItemListActivity.OnActionButtonDeleteClickListener,
		ItemListActivity.OnBackKeyPressedListener,
		ItemListActivity.OnOverFlowButtonClickListener {
	private ListView lvProfile;
	private Context mContext;
	private Activity mActivity;
	private MyDatabase myDB;
	/**
	 * Cursor currently behind adp; setAdapter closes the previous one, refreshListView swaps it
	 * through changeCursor (which closes the old cursor), and onDestroy closes the last one.
	 */
	private Cursor profileCursor = null;
	/**
	 * Id that the name dialog writes to: set from insertProfile for a new profile and used as the
	 * target of updateProfileName otherwise.
	 */
	private long profile_id;
	private TextView tvMsgSize;
	ProfileCursorAdapter adp = null;
	/**
	 * Mirrors the dialog EditText through its TextWatcher; it also picks up the preset text,
	 * because the watcher is attached before setText.
	 */
	private String inputText = null; //EditText message
	private boolean bNewProfile = false;
	private TextView tvInfo, tvTip;
	public static final String PROFILE_ID = "profile_id";

	public static ProfilePrefFragment newInstance(TitleTabsFragment titleTabs) {
		return new ProfilePrefFragment();
	}
	private ListViewTouchInterceptor.DropListener mDropListener = new ListViewTouchInterceptor.DropListener() {
        @Override
        public void drop(int from, int to) {
            // Not Used
        }
    };
    private EditText etText;
    private boolean bDeleteMode = false;
    /**
     * Profile id (as int) to checked state for delete mode; unchecked rows are removed, so size()
     * is the number of checked rows. It is created by the adapter constructor, so the delete
     * callbacks rely on the adapter having been built first.
     */
    private SparseBooleanArray selection;
    /**
     * While true every row's checkbox is drawn checked regardless of selection; any single
     * checkbox click clears it.
     */
    private boolean bAllSelected = false; 
        
    public class ProfileCursorAdapter extends SimpleCursorAdapter{
    	private int col_idx_profile_id;
    	private int col_idx_profile_name;
    	private int col_idx_status;

    	/**
    	 * Column indexes are cached from the first cursor; later cursors come from the same
    	 * unfiltered profile query in getCursor, so the indexes stay valid after changeCursor.
    	 */
    	public ProfileCursorAdapter(Context context, int layout, Cursor c,
                String[] from, int[] to) {
            super(context, layout, c, from, to);
            this.col_idx_profile_id = c.getColumnIndex("_id");
        	this.col_idx_profile_name = c.getColumnIndex("name");
        	this.col_idx_status = c.getColumnIndex("status");
        	
        	if(selection == null)
    			selection = new SparseBooleanArray();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
        	TextView tvProfileName = (TextView) view.findViewById(R.id.tvProfileName);
        	TextView tvStartTime = (TextView) view.findViewById(R.id.tvStartTime);
        	TextView tvStopTime = (TextView) view.findViewById(R.id.tvStopTime);
        	TextView tvDuration = (TextView) view.findViewById(R.id.tvDuration);
        	TextView tvRepeat = (TextView) view.findViewById(R.id.tvRepeat);
        	
        	ImageView imgHangUp = (ImageView) view.findViewById(R.id.imgHangUp);
        	ImageView imgSilent = (ImageView) view.findViewById(R.id.imgSilent);
        	ImageView imgLocation = (ImageView) view.findViewById(R.id.imgLocation);
        	
        	CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox1);
        	
        	// Set ClickListener for RelativeLayout
         	RelativeLayout rl1 = (RelativeLayout) view.findViewById(R.id.RelativeLayout1);
        	// In delete mode the row body is disabled, so tapping a row while selecting does not
        	// open the editor.
        	rl1.setOnClickListener(relativeLayoutOnClickListener);
        	if(bDeleteMode) { 
        		rl1.setEnabled(false); 
        	} else { 
        		rl1.setEnabled(true);
        	}
        	ToggleButton tbOnOff = (ToggleButton) view.findViewById(R.id.tbOnOff);        	
        	
        	// Bind view with cursor
        	long iProfileId = cursor.getLong(col_idx_profile_id);
         	// The click listener reads the profile id back from this tag, as an int.
         	rl1.setTag((int)iProfileId);
			String strProfileName = cursor.getString(col_idx_profile_name);
        	tvProfileName.setText(strProfileName);
        	
        	// Columns 26, 18 and 23 of the pref row are stored as "true"/"false" strings and drive
        	// the three status icons. With no pref row all icons stay hidden.
        	Cursor m_Cursor = myDB.queryPref("_id=" + iProfileId, null, null,null);
        	boolean bHangUp=false, bSilent=false, bLocation=false;
        	if (m_Cursor.moveToFirst()) {
        		bHangUp = Boolean.parseBoolean(m_Cursor.getString(26));
        		bSilent = Boolean.parseBoolean(m_Cursor.getString(18));
        		bLocation = Boolean.parseBoolean(m_Cursor.getString(23));
    		}
    		m_Cursor.close();

    		if (bHangUp == true) {
        			imgHangUp.setVisibility(View.VISIBLE);
    		} else {
        			imgHangUp.setVisibility(View.INVISIBLE);
    		}
    		
    		if (bSilent == true) {
        			imgSilent.setVisibility(View.VISIBLE);
    		} else {
        			imgSilent.setVisibility(View.INVISIBLE);
    		}
    		
    		if (bLocation == true) {
        			imgLocation.setVisibility(View.VISIBLE);
        	} else {
        			imgLocation.setVisibility(View.INVISIBLE);
        	}
    		
    		
    		
        	// Each bound row runs one more pref query inside readScheduleTime to build its start,
        	// stop, duration and repeat texts.
        	String[] strText = getProfileScheduleTime(context, iProfileId);
        	tvStartTime.setText(strText[0]);
        	tvStopTime.setText(strText[1]);
        	tvDuration.setText(strText[2]);
        	tvRepeat.setText(strText[3]);
        	
    		// A row shows either the on/off toggle (normal mode) or the selection checkbox (delete
    		// mode), never both.
    		if (!bDeleteMode) {
    			// Normal mode
    			checkbox.setVisibility(View.GONE);
    			tbOnOff.setVisibility(View.VISIBLE);
				tbOnOff.setOnClickListener(tbOnOffOnClickListener);
				
				// A status value of 1 shows the toggle on; any other value shows it off.
				if(cursor.getInt(col_idx_status) == 1){
					tbOnOff.setChecked(true);
				}else{
					tbOnOff.setChecked(false);
				}
    		} else {
    			// Delete mode
    			checkbox.setVisibility(View.VISIBLE);
    			tbOnOff.setVisibility(View.GONE);
    			checkbox.setOnClickListener(checkboxCheckedChangeListener);
    			checkbox.setTag((int)iProfileId);
    			// Select-all checks every row; otherwise the checkbox mirrors selection,
    			// defaulting to unchecked for ids not in the map.
    			if (bAllSelected) {
    				checkbox.setChecked(true);
    			} else {
    				checkbox.setChecked(selection.get((int)iProfileId, false));
    			}
    		}
		}
        
        private View.OnClickListener relativeLayoutOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Before the editor opens, the profile is restored through Util and switched off
				// (status off, alarms cancelled, stop broadcast armed for now), so a profile is
				// never left running while its settings are open.
				int profileId = (Integer) v.getTag();
				Util.AutoLog("ProfileID : " + profileId);
				Util.restoreProfile(mContext, profileId);
	        	setRunningProfileOff(mContext, profileId);
	        	Intent intent = new Intent(mContext, SetupTab.class);
	 	       	// The id goes to SetupTab as a long under PROFILE_ID.
	 	       	intent.putExtra(PROFILE_ID, (long)profileId);
	 	       	startActivity(intent);
			}
        };
        
        private View.OnClickListener checkboxCheckedChangeListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checking adds the id and unchecking removes it, so the Delete button count stays
				// equal to the checked rows.
				boolean isChecked = ((CheckBox)v).isChecked();
				int key = (Integer) v.getTag();
				if (isChecked){
					selection.put(key, isChecked);
				} else {
					selection.delete(key);
				}
    			// Clearing select-all hands control back to the map; ids added by select-all stay
    			// in it, so the other rows stay checked.
    			bAllSelected = false;
				updateSelectionCount();
			}
        };
        
        private View.OnClickListener tbOnOffOnClickListener = new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v){
    			if (profileCursor!= null && lvProfile!=null) {
            		if (myDB==null)
        	    		  myDB = new MyDatabase(v.getContext());
            		// getPositionForView finds the list position of the row holding this toggle,
            		// and profileCursor is moved there to read that profile's id and name from
            		// columns 0 and 1.
            		int pos = lvProfile.getPositionForView((View)v.getParent());
            		ToggleButton tb = (ToggleButton) v;
            		
            		profileCursor.moveToPosition(pos);
            		long profileId = profileCursor.getInt(0);
            		String profileName = profileCursor.getString(1);
            		
            		// Turning on passes three checks in order: a nonzero start and stop, a stop
            		// not already past, and a valid reply message. Failing any of them shows a
            		// toast and flips the toggle back. If getStartStopTime throws, the pair stays
            		// {0, 0} and fails the first check. For example, a 60-minute profile turned on
            		// at 10:00 gets start 10:00 and stop 11:00.
            		if (tb.isChecked()) {
		              long[] lStartStopTime = {0, 0};
		    			// Get the start & end time from profile
		              try {
							lStartStopTime = getStartStopTime(v.getContext(), profileId);
						} catch (Exception e) {}
		              if (lStartStopTime[0] != 0 && lStartStopTime[1] != 0) {
		            	  if (isSheduleTimeValid(lStartStopTime[1])) {
		            		  //Check if reply message is empty
		            		  if (!isReplyMsgValid(v.getContext(), profileId)) {
		            			  Toast.makeText(v.getContext(), getString(R.string.NO_REPLY_MESSAGE_ERROR_TEXT), Toast.LENGTH_LONG).show();
		              			  tb.setChecked(false);
		            		  } else {
		            			  // Auto reply service should always be turned on if it was OFF
		            			  checkAutoReplyServiceOnOff(v.getContext(), profileId);
		            			  
		            			  myDB.updateProfileStartStopTime(profileId, lStartStopTime);
		            			  myDB.updateProfileStatus(profileId, MyDatabase.PROFILE_STATUS_ON);
				    				
		            			  setStartAlarm(v.getContext(), profileId, lStartStopTime[0]);
		            			  // A stop of -1 marks a profile without an end (the Always type),
		            			  // so only the start alarm is armed.
		            			  if (lStartStopTime[1]!=-1)
		            				  setStopAlarm(v.getContext(), profileId, lStartStopTime[1]);
		            			  
		 		            	  showToastAutoReplyStartTime(v.getContext(), profileName);
		            		  }
		            	  } else {
		            		  Toast.makeText(v.getContext(), getString(R.string.SCHEDULE_TIME_INVALID_TEXT), Toast.LENGTH_LONG).show();
		            		  tb.setChecked(false);
		            	  }
		              } else {
		            	  Toast.makeText(v.getContext(), getString(R.string.SCHEDULE_TIME_INVALID_TEXT), Toast.LENGTH_LONG).show();
		            	  tb.setChecked(false);
		              }
            		} else {
            			// Turning the toggle off updates the database and alarms right away; no
            			// checks are run.
            			setRunningProfileOff(v.getContext(), profileId);
            		}
            		
            		// The widget id is read from column 6 while profileCursor still points at this
            		// row; refreshListView below replaces the cursor, so the read must come first.
            		Intent i=new Intent(v.getContext(), WidgetProfileUpdateService.class);
	            	i.putExtra("call_from", WidgetProfileUpdateService.FROM_ACTIVITY);
	            	i.putExtra("appWdgId", profileCursor.getInt(6));
	            	mContext.startService(i);
	            	
            		refreshListView();
            	}
    		}
    	};
    }
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        Log.v("OnActivityCreated", "true");
	}

	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    	Log.v("OnCreateView", "true");
		
    	// The base context backs the database, adapter and toasts, while mActivity is kept for the
    	// casts to ItemListActivity.
    	mContext = getActivity().getBaseContext();
		mActivity = getActivity();
		myDB = new MyDatabase(mContext);
		Util.onActivityCreateSetTheme(getActivity());
		Util.setLocale(mContext);
		
		View v = inflater.inflate(R.layout.auto_reply_pref_profile_layout, null);
		tvInfo = (TextView)v.findViewById(R.id.tvInfo);
		tvTip = (TextView)v.findViewById(R.id.tvTip);
		lvProfile = (ListView)v.findViewById(R.id.lvProfile);
		ItemListActivity.joinLayoutButtons(this, v, R.id.btNewProfile, 0);
		return v;
	}
    
    /**
     * Does nothing until setAdapter has produced profileCursor. In rename mode the preset name
     * comes from column 1 of the cursor's current row.
     */
    private void showInputDialog(Context context) {
    	if (profileCursor != null) {
    	  if(myDB == null) 
    		  myDB = new MyDatabase(context); 
    	  View v = View.inflate(context, R.layout.msg_template_dialog_layout, null);
          etText = (EditText)v.findViewById(R.id.etMyCustPrefText);
          tvMsgSize = (TextView)v.findViewById(R.id.tvMsgSize);
          tvMsgSize.setText(" ");
          // Attached before setText, so inputText already holds the preset name and pressing OK
          // without editing keeps it.
          etText.addTextChangedListener(new TextWatcher() {
          	@Override
  			public void afterTextChanged(Editable s) {
          		inputText = s.toString();
          	}
          	@Override
  			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
          	}
          	@Override
  			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
          	}
          });
          if (bNewProfile==true) 
        	  etText.setText(R.string.TEXT_NEW_PROFILE);
          else 
        	  etText.setText(profileCursor.getString(1)); //profile name
          AlertDialog.Builder alb = new AlertDialog.Builder(context);
          alb.setTitle(R.string.TEXT_ENTER_PROFILE_NAME);
          alb.setView(v);
  		  alb.setPositiveButton(R.string.TEXT_OK, new DialogInterface.OnClickListener() {
  			@Override
  			public void onClick(DialogInterface dialog, int which) {
  				  // Input is trimmed before saving; null or empty input falls back to the
  				  // TEXT_NEW_PROFILE string for both inserting and renaming.
  				  if (inputText != null && !inputText.equals("")) {
		            	if (bNewProfile == true) {
		            		//Insert New Profile into the database
		            		profile_id = myDB.insertProfile(0, inputText.trim(), 0, "0", 0, 0, 0, 0);
		            	} else {
		            		myDB.updateProfileName(profile_id, inputText.trim());
		            	}
		    		} else {
		    			if (bNewProfile == true) {
		            		//Insert New Profile into the database
		            		profile_id = myDB.insertProfile(0, getString(R.string.TEXT_NEW_PROFILE), 0, "0", 0, 0, 0, 0);
		            	} else {
		            		myDB.updateProfileName(profile_id, getString(R.string.TEXT_NEW_PROFILE));
		            	}
		    		}
		    		// After saving, the widget is told about the profile and the list is reloaded;
		    		// a new profile is also passed to Util.newProfile with its freshly inserted
		    		// id.
		    		Util.WidgetProfileUpdate(mContext, profile_id, WidgetProfileUpdateService.FROM_ACTIVITY);
		    		refreshListView();
		    		if (bNewProfile == true) {
		    			Util.newProfile(mContext, profile_id);
	    			}
  			}
  		  });
  		  alb.setNegativeButton(R.string.TEXT_CANCEL, null);
  		  alb.create().show();
    	}
  	}
    
    /**
     * Also sets the empty-state views: with 0 profiles both tvInfo and tvTip show, with 1 only
     * tvTip shows, and with 2 or more both are hidden. tvInfo and tvTip must already be set by
     * onCreateView.
     */
    private Cursor getCursor() {
    	 if (myDB==null) myDB = new MyDatabase(mContext);
         Cursor c = myDB.queryProfile(null, null, null, null);
         if ((c!=null) && (c.getCount()>0))
        	 tvInfo.setVisibility(View.GONE);
         else
        	 tvInfo.setVisibility(View.VISIBLE);
         if ((c!=null) && (c.getCount()>1))
        	 tvTip.setVisibility(View.GONE);
         else
        	 tvTip.setVisibility(View.VISIBLE);
         return c;
    }
    
    /**
     * Builds a new adapter over a fresh cursor, closing any cursor held before.
     */
    private void setAdapter() {
  	  	if (profileCursor!=null) {
  	  		profileCursor.close();
  	  	}
  	 	profileCursor = getCursor();
      adp = new ProfileCursorAdapter(mContext, 
    		  R.layout.auto_reply_pref_profile_item_layout, 
    		  profileCursor, 
    		  new String[] { "name" }, 
    		  new int[] {R.id.tvProfileName});//Fill the AdapterView View(listView) with Cursor data
      lvProfile.setAdapter(adp);
    }
    
    /**
     * Requires adp, so it may run only after setAdapter. changeCursor closes the old cursor, and
     * the field is then moved to the new one so later reads never touch a closed cursor.
     */
    private void refreshListView() {
    	Cursor cursor = getCursor();
		adp.changeCursor(cursor);
		profileCursor = cursor;
	}
    
    @Override
    public void onDestroy() {
      if (profileCursor!=null) profileCursor.close();
      if (myDB!=null) myDB.close();
      super.onDestroy();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }
    
    @Override
    public void onResume() {
    	// The first resume builds the adapter; later resumes requery, so changes made in SetupTab
    	// or elsewhere show when the user returns.
    	if(adp==null)
    		setAdapter();
    	else
    		refreshListView();
    	super.onResume();
    }
    
    /**
     * Shows "<starting text> <name>" as a long toast at the top center of the screen.
     */
    public static void showToastAutoReplyStartTime(Context context, String profile_name) {
        Toast t = Toast.makeText(context, context.getString(R.string.TEXT_STARTING) + " " + profile_name, 
        		Toast.LENGTH_LONG);
        t.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
        t.show();
     }
	
	/**
	 * Order matters: status off, start and stop times zeroed, both pending alarms cancelled, then
	 * a stop broadcast armed for the current time, so the stop path runs at once even when no
	 * alarm was pending. The helper opens and closes its own database connection.
	 */
	public static void setRunningProfileOff(Context context, long profile_id){
		MyDatabase mDB = new MyDatabase(context);
		mDB.updateProfileStatus(profile_id, MyDatabase.PROFILE_STATUS_OFF);
		mDB.updateProfileStartStopTime(profile_id, new long[]{0, 0});
		cancelAlarm(context, profile_id);
		setStopAlarm(context, profile_id, System.currentTimeMillis());
			
		if (mDB!=null) mDB.close();
	}
	
	/**
	 * Boolean.parseBoolean reads null or anything other than "true" (ignoring case) as false. Only
	 * when pref columns 1 and 2 both read false are data1 and data2 set to "true". With no pref
	 * row nothing is changed.
	 */
	public static void checkAutoReplyServiceOnOff(Context context, long profile_id) {
		MyDatabase mDB = new MyDatabase(context);
		Cursor mCursor = mDB.queryPref("_id = " + profile_id, null, null, null);
		if (mCursor != null) {
			if (mCursor.getCount() > 0) {
				mCursor.moveToFirst();
				
				boolean bAutoSmsResponse = Boolean.parseBoolean(mCursor.getString(1));
				boolean bAutoPhoneResponse = Boolean.parseBoolean(mCursor.getString(2));
				
				if (!bAutoSmsResponse && !bAutoPhoneResponse) {
					ContentValues cv = new ContentValues();
					cv.put("data1", Boolean.toString(true));
					cv.put("data2", Boolean.toString(true));
					
					mDB.updatePref(profile_id, cv);
				}
			}
			mCursor.close();
		}
		if (mDB!=null) mDB.close();
	}
	
	/**
	 * A profile with no pref row counts as valid. It is invalid when column 3 is empty, or when
	 * column 15 is true and column 4 is empty. A null message throws inside the try and is also
	 * reported as invalid.
	 */
	public static boolean isReplyMsgValid(Context context, long profile_id) {
		boolean bIsValid = true;
		
		MyDatabase mDB = new MyDatabase(context);
		Cursor mCursor = mDB.queryPref("_id = " + profile_id, null, null, null);
		if (mCursor != null) {
			try {
				if (mCursor.getCount() > 0) {
					mCursor.moveToFirst();
					
					boolean bUseDiffMsg = Boolean.parseBoolean(mCursor.getString(15));
					String sReplyMsg = mCursor.getString(3);
					String sReplyMsg2 = mCursor.getString(4);
					
					if (sReplyMsg.equals("") || (sReplyMsg2.equals("") && bUseDiffMsg)) {
						bIsValid = false;
					}
				}
			} catch (Exception e) {
				bIsValid = false;
			}
			
			if (mCursor != null) mCursor.close();
		}
		
		if (mDB!=null) mDB.close();
		
		return bIsValid;
	}
	
	/**
	 * A stop of -1 never expires; any other stop must be later than now. For example, a stop at
	 * 10:30 checked at 10:31 returns false.
	 */
	public static boolean isSheduleTimeValid(long lStop) {
		boolean bIsValid = true;
		
		Calendar calCurrent = Calendar.getInstance();
		long lCurrent = calCurrent.getTimeInMillis();
		
		if (lStop != -1 && lCurrent >= lStop) {
			bIsValid = false;
		}

		return bIsValid;
	}
	
    /**
     * Returns {start, stop, duration, repeat} display strings, defaulting to " - ", " - ", " - "
     * and TEXT_NONE; those defaults are kept when there is no pref row or the schedule type is not
     * one of the listed cases. The type in strList[0] must parse as an int.
     */
    private String[] getProfileScheduleTime(Context context, long profile_id) {
        String []strList = readScheduleTime(context, profile_id);
        // 0 : Start Time, 1 : End Time, 2 : Duration, 3 : Repeat Days
        String []retVal = {" - ", " - ", " - ", getString(R.string.TEXT_NONE)};
        
     	if (strList != null) {
     		switch (Integer.parseInt(strList[0])) {
            case 0 : 
            		retVal[2] = getString(R.string.TEXT_ALWAYS);
                    break;
             case 30 :  
            		retVal[2] = getString(R.string.TEXT_30_MINUTES);
                    break;
             case 60 : 
            		retVal[2] = getString(R.string.TEXT_1_HOUR);
                    break;
             case 120 : 
            		retVal[2] = getString(R.string.TEXT_2_HOURS);
                    break;
             case 480 : 
            		// Duration is stored in minutes; 135 becomes hour 2 and min 15, shown as "2"
            		// plus the hour suffix, then "15" plus the minute suffix.
            		int min = Integer.parseInt(strList[6]);
        			int hour = min/60;
        			min = min%60;
     				retVal[2] = Integer.toString(hour) + Util.convertHourString(context, hour) +
     						    Integer.toString(min) + Util.convertMinString(context, min);
     				break;
     		case 500 : {
            		//Create detail information string for ListView Item

            		long lStartTime = Long.parseLong(strList[3]);
            		long lStopTime = Long.parseLong(strList[4]);
            		Calendar cal = Calendar.getInstance();
            		cal.setTimeInMillis(lStartTime);
            		retVal[0] = DateFormat.getMediumDateFormat(context).format(cal.getTime()) + 
            					" " + DateFormat.getTimeFormat(context).format(cal.getTime());
            		//Stop time
            		cal.setTimeInMillis(lStopTime);
            		retVal[1] = DateFormat.getMediumDateFormat(context).format(cal.getTime()) + 
            					" " + DateFormat.getTimeFormat(context).format(cal.getTime());
     				break;
     		}
     		case 999 : {
            		//Create detail information string for ListView Item

					long []tmp = getStartStopTimeForRepeat(Long.parseLong(strList[1]), Long.parseLong(strList[2]), 
     											Integer.parseInt(strList[5]));
            		
     				Calendar cal = Calendar.getInstance();
            		cal.setTimeInMillis(tmp[0]);
            		retVal[0] = DateFormat.getTimeFormat(context).format(cal.getTime());
            		cal.setTimeInMillis(tmp[1]);
            		retVal[1] = DateFormat.getTimeFormat(context).format(cal.getTime());
            			
            		retVal[3] = Util.getRepeatDays(context, Integer.parseInt(strList[5]));
            		break;
     		}
     		}
     	}
        
        return retVal;
    }
    
    /**
     * The request code is the profile id cast to int, and FLAG_UPDATE_CURRENT is used, so arming
     * again for the same profile replaces its pending start alarm. Start and stop use different
     * actions, so one never replaces the other. RTC_WAKEUP times are wall-clock milliseconds and
     * wake the device.
     */
    public static void setStartAlarm(Context context, long iProfileId, long lStartTime) {
		AlarmManager alarms =  (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);;

		Intent i = new Intent("com.valdafen.autosms.autoreply.START_BG_SERVICE");
		i.putExtra("profile_id", iProfileId);
		// Service mode 1 marks the broadcast as a start.
		i.putExtra("Service_Mode", 1); //Start MODE
		
		PendingIntent pi = PendingIntent.getBroadcast(context, (int)iProfileId, i, 
                					PendingIntent.FLAG_UPDATE_CURRENT);
		//Set StartAlarm, profile id is used as request code
		
		alarms.set(AlarmManager.RTC_WAKEUP, lStartTime, pi); 
		
		Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(lStartTime);
	}
	
	public static void setStopAlarm(Context context, long iProfileId, long lStopTime) {
		AlarmManager alarms =  (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);;

		Intent i = new Intent("com.valdafen.autosms.autoreply.STOP_BG_SERVICE");
		i.putExtra("profile_id", iProfileId);
		PendingIntent pi = PendingIntent.getBroadcast(context, (int)iProfileId, i, 
				PendingIntent.FLAG_UPDATE_CURRENT);
			
		alarms.set(AlarmManager.RTC_WAKEUP, lStopTime, pi);
		
		Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(lStopTime);
	}
	
	/**
	 * Rebuilds PendingIntents that match the armed ones by action and request code; extras do not
	 * take part in matching, so the missing Service_Mode extra does not matter.
	 */
	public static void cancelAlarm(Context context, long iProfileId) {		
		AlarmManager alarms =  (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi;
				
		Intent i = new Intent("com.valdafen.autosms.autoreply.START_BG_SERVICE");
		i.putExtra("profile_id", iProfileId);
		pi = PendingIntent.getBroadcast(context, (int)iProfileId, i, 
					PendingIntent.FLAG_UPDATE_CURRENT);			 
	    alarms.cancel(pi); // Cancel previous Start Alarm
		
		Intent i1 = new Intent("com.valdafen.autosms.autoreply.STOP_BG_SERVICE");
		i1.putExtra("profile_id", iProfileId);
		pi = PendingIntent.getBroadcast(context, (int)iProfileId, i1, 
					PendingIntent.FLAG_UPDATE_CURRENT);
	    alarms.cancel(pi); // Cancel previous Stop Alarm
	}
	
	/**
	 * Only the hour and minute of start and stop are used; both are placed on today with seconds
	 * zeroed. Example: start 22:00 and stop 06:00 at 23:00 puts stop before start, so stop moves
	 * to tomorrow 06:00; because now is before that stop, neither moves further and the result is
	 * tonight 22:00 to tomorrow 06:00.
	 */
	public static long[] getStartStopTimeForRepeat(long start, long stop, int iRepeat) {
		long lStartTime = 0, lStopTime = 0;

		Calendar calBuf = Calendar.getInstance();
		Calendar calStart = Calendar.getInstance();
		Calendar calStop = Calendar.getInstance();
		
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
		
		//If Stop time and Start time is the same
		long diff = ((lStartTime - lStopTime)/1000/60);
		if (-1 < diff && diff < 1) {
			lStartTime = 0;
			lStopTime = 0;
			
			return new long[]{lStartTime, lStopTime};
		}
		
		//Stop time before Start time : Stop time is on the next day
		if (calStop.before(calStart)) {
			calStop.add(Calendar.DAY_OF_YEAR, 1);
		}
		
		//Compare current time with Stop time
		Calendar calCurrent = Calendar.getInstance();
		// When now is at or past the stop, the whole window moves to the next day.
		if (calCurrent.before(calStop)==false) {
			//Current Time After Stop : Start time and Stop time should be the next date
			calStart.add(Calendar.DAY_OF_YEAR, 1); 
			calStop.add(Calendar.DAY_OF_YEAR, 1);
		}
		
		if (iRepeat > 0) {
			//Repeat schedule : Move start and stop time to the next repeat day
			//Extract Repeat days from Integer
			boolean []repeatDays = new boolean[7];
			for (int i=0; i<7; i++) {
				// Bit i of iRepeat marks weekday i, with Sunday as bit 0 and Saturday as bit 6,
				// matching DAY_OF_WEEK minus 1.
				if ((iRepeat & (int)Math.pow(2, i)) != 0) {
					repeatDays[i] = true;
				} else repeatDays[i] = false;
			}
			//Start or stop time should be in the repeat days
			int iDay = calStart.get(Calendar.DAY_OF_WEEK)-1; //Sunday:0, Saturday:6
			int iLoopCnt = 0; //Maximum 6day check
			
			// Walks forward to the first marked day and counts the days skipped, at most 6.
			// Example: Monday only (iRepeat 2) with start on a Saturday: day 6 unmarked, then day
			// 0 unmarked, then day 1 marked, giving 2, so both times move to Monday. With none of
			// the seven bits set the count stops at 6.
			while (true) {
				if (repeatDays[iDay] == false) {
					if (iDay < 6) {
						iDay++;
					} else {
						iDay = 0;
					}
				} else {
					break;
				}
				
				//Check endless loop
				if (iLoopCnt < 6) {
					iLoopCnt++;
				} else {
					break;
				}
			}
			
			//Recalculate Start time & Stop time
			calStart.add(Calendar.DAY_OF_YEAR, iLoopCnt);
			calStop.add(Calendar.DAY_OF_YEAR, iLoopCnt);
		}
		
		lStartTime = calStart.getTimeInMillis();
		lStopTime = calStop.getTimeInMillis();
		return new long[]{lStartTime, lStopTime};
	}
	
	/**
	 * Maps the schedule type in strList[0] to absolute milliseconds. Types 0, 30, 60, 120 and 480
	 * start now; Once uses stored times, and Repeat computes the next window. An unknown type or a
	 * missing pref row returns {0, 0}. Parsing errors propagate to the caller.
	 */
	public static long[] getStartStopTime(Context context, long profile_id) {
		long lStartTime = 0, lStopTime = 0;
		
        String []strList = readScheduleTime(context, profile_id);
        if (strList != null) {
     		switch (Integer.parseInt(strList[0])) {
            case 0 : //Always
            		lStartTime = System.currentTimeMillis();
            		lStopTime = -1; //Until to turn off
                    break;
             case 30 : //30 minutes & 1hour & 2 hours
            case 60 :
            case 120 : 
            		lStartTime = System.currentTimeMillis();
            		// The type value is itself the minutes; type 60 at 10:00 gives stop = start +
            		// 3,600,000 ms, that is 11:00.
            		lStopTime = lStartTime + (Integer.parseInt(strList[0]) * 60 * 1000);
                    break;
             case 480 : //Duration
            		lStartTime = System.currentTimeMillis();
        			lStopTime = lStartTime + (Integer.parseInt(strList[6]) * 60 * 1000);
     				break;
     		case 500 : //Once
            		lStartTime = Long.parseLong(strList[3]);
            		lStopTime = Long.parseLong(strList[4]);
     				break;
     		case 999 : //Repeat
     				long []tmp = getStartStopTimeForRepeat(Long.parseLong(strList[1]), Long.parseLong(strList[2]), 
    											Integer.parseInt(strList[5]));
            		lStartTime = tmp[0];
            		lStopTime = tmp[1];
     				break;
     		}
     	}
     	
     	return new long[]{lStartTime, lStopTime};
	}
	
	/**
	 * Re-arms the alarms of every profile with status 1, in ascending start order, reading the id
	 * from column 0. The threshold is one minute before now with seconds zeroed: at 10:05:30 it is
	 * 10:04:00, so a start of 10:04:30 keeps its time while one at 10:03:00 is rearmed for the
	 * current moment.
	 */
	public static void autoReplyScheduler(Context context) {
		MyDatabase mDB = new MyDatabase(context);
		Cursor c = mDB.queryProfile("status = 1", null, null, "start ASC");
		if (c!=null) {
			if (c.getCount() > 0) { //Profile running
				c.moveToFirst();
				
				Calendar calCur = Calendar.getInstance();
				calCur.add(Calendar.MINUTE, -1); // -1min
				calCur.set(Calendar.SECOND, 0);
				Calendar calStart = Calendar.getInstance();
				long lStartTime;
				
				int colIdx_start_time = c.getColumnIndex("start");
				
				do {
					lStartTime = c.getLong(colIdx_start_time);
					calStart.setTimeInMillis(lStartTime);
					// a start still to come keeps its time; one that has passed starts again now
					setStartAlarm(context, c.getLong(0), calCur.before(calStart) ? lStartTime : System.currentTimeMillis());
					// An end of -1 means no end, so no stop alarm is set.
					if (c.getLong(c.getColumnIndex("end")) != -1)
						setStopAlarm(context, c.getLong(0), c.getLong(c.getColumnIndex("end")));
				} while (c.moveToNext());
			}
			c.close();
		}
		mDB.close();
	}
	
	public static String[] readScheduleTime(Context context, long profile_id) {
	    String []strList = null;
		MyDatabase mDB = new MyDatabase(context);
		// Queries with a bound argument instead of concatenating the id, and returns null when the
		// profile has no pref row; pref columns 5 to 11 fill the array slots 0 to 6 in order.
		Cursor c = mDB.queryPref("_id = ?", 
				new String[]{Long.toString(profile_id)}, null, null);
		if (c != null) {
			if (c.getCount() > 0) {
				strList = new String[7]; //0 : Schedule Type, 1 : Start Time, 2 : End Time, 3 : Start Date, 4 : End Date, 5 : Repeat Days, 6 : Duration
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
		if (mDB!=null) mDB.close();
		
		return strList;
	}
    
    @Override
    public void onTitleButtonAddClick(View v) {
    	// Puts the dialog in insert mode, so OK creates a new profile instead of renaming.
    	bNewProfile = true;
    	showInputDialog(v.getContext());
	}
    
    /**
     * The second action button shows the checked count, for example "Delete 3", or the bare label
     * when nothing is checked.
     */
    private void updateSelectionCount() {
    	String tmp = getString(R.string.TEXT_Delete);
    	
    	if (selection.size() > 0) {
    		((ItemListActivity)mActivity).btActionButton2.setText(tmp + " " + selection.size());			
    	} else {
    		((ItemListActivity)mActivity).btActionButton2.setText(tmp);			
    	}
    }
    
    /**
     * Callers restore the title bar and refresh the list themselves so the rows redraw without
     * checkboxes.
     */
    private void exitDeleteMode() {
    	bDeleteMode = false;
    	bAllSelected = false;
    	selection.clear();
    }

	@Override
	public void onTitleButtonDeleteClick(View v) {
		// Refreshing rebinds every row, swapping the toggles for checkboxes and disabling the row
		// clicks.
		bDeleteMode = true;
		((ItemListActivity)mActivity).showDeleteActionBar();
		updateSelectionCount();
		refreshListView();
	}
	
	@Override
	public void onActionButtonSelectClick(View v) {
		// Puts every profile id into selection so the count and a later delete cover all rows;
		// this moves profileCursor, but the refresh right after replaces it.
		bAllSelected = true;		
		if (profileCursor.getCount() > 0) {
			profileCursor.moveToFirst();
			int idx = profileCursor.getColumnIndex("_id");
			do {
				selection.put(profileCursor.getInt(idx), true);
			} while (profileCursor.moveToNext());
		}
		updateSelectionCount();
		refreshListView();
	}

	@Override
	public void onActionButtonDeleteClick(View v) {
		// Each selected profile is switched off first (status off, alarms cancelled, stop
		// broadcast armed) and only then deleted, so no armed alarm is left for a deleted profile.
		for (int i=0; i<selection.size(); i++) {
			if (selection.valueAt(i)) {
				int profileId = selection.keyAt(i); 
				setRunningProfileOff(mContext, profileId);
				myDB.deleteProfile(profileId);
			}
		}
		((ItemListActivity)mActivity).showMainTitleBar();
		exitDeleteMode();
		refreshListView();
	}
	
	@Override
	public boolean onBackKeyPressed() {
		boolean b = false;
		if (bDeleteMode) {
			((ItemListActivity)mActivity).showMainTitleBar();
			exitDeleteMode();
			refreshListView();
			b = true;
		}
		return b;
	}

	@Override
	public void onOverFlowButtonClick(View v) {
		// Opens the AutoreplyOptions screen from the overflow button.
		Intent intent = new Intent(mContext, AutoreplyOptions.class);
		startActivity(intent);
	}
}
