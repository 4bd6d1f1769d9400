/*
 * Shows the stored birthday greeting records in a list and lets the user add, activate, deactivate
 * and delete them. Adding starts the system contact picker, and onActivityResult reads the chosen
 * contact's birthday, inserts a record and opens BirthdayAdd to edit it. The inner cursor adapter
 * fills each row and turns its toggle and checkbox clicks into database updates and alarm changes.
 * The delete-mode flags and the selection map are shared between the title-bar callbacks, the row
 * checkboxes and the back key. The list cursor csListView is swapped on every refresh and closed
 * with the database in onDestroy, and setAdapter (run in onResume) must come before any selection
 * handler, because the adapter constructor creates the selection map.
 */
package com.valdafen.autosms.scheduler.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valdafen.autosms.Ani;
import com.valdafen.autosms.FacebookActivity;
import com.valdafen.autosms.MyDatabase;
import com.valdafen.autosms.R;
import com.valdafen.autosms.TitleTabsFragment;
import com.valdafen.autosms.Util;
import com.valdafen.autosms.instant.fragment.InstantMessageFragment;
import com.valdafen.autosms.main.ItemListActivity;
import com.valdafen.autosms.scheduler.BirthdayAdd;
import com.valdafen.autosms.scheduler.ScheduleSmsService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BirthdayFragment extends Fragment 
	implements ItemListActivity.OnTitleButtonActClickListener, ItemListActivity.OnTitleButtonSortClickListener,
		ItemListActivity.OnTitleButtonDeleteClickListener, ItemListActivity.OnActionButtonSelectClickListener,
		ItemListActivity.OnActionButtonDeleteClickListener, ItemListActivity.OnBackKeyPressedListener
{	
	private final String tag = "BirthdayFragment";	
	/**
	 * Request code given to the contact picker; onActivityResult ignores results that carry any
	 * other code.
	 */
	private final int MY_REQUEST_CODE = 1;		
	
	private Context mContext;
	private MyDatabase mDB = null;
	private Activity mActivity;
	/**
	 * The cursor behind the list, owned by this fragment: setAdapter and refreshListView replace
	 * and close it, and the row click handlers move it to the clicked position before reading from
	 * it.
	 */
	private Cursor csListView = null;
	private ListView lvSchedule;
	BirthdayCursorAdapter adp = null;
	/**
	 * Row ids (_id values) ticked for deletion; stays null until the first adapter is constructed.
	 */
	private SparseBooleanArray selection = null;
	/**
	 * Set by select-all so that delete goes through the confirmation dialog that removes every
	 * record; any single checkbox click clears it.
	 */
	private boolean bAllSelected = false;
	/**
	 * While true, bindView shows checkboxes instead of status toggles and disables the row click.
	 */
	private boolean bDeleteMode = false;
		
	/**
	 * Only the type string goes into the arguments bundle, so it survives re-creation of the
	 * fragment and getType can read it back.
	 */
	public static BirthdayFragment newInstance(String type, TitleTabsFragment titleTabs) {
		BirthdayFragment fragment = new BirthdayFragment();
		Bundle args = new Bundle();
		args.putString("type", type);
		fragment.setArguments(args);
		return fragment;
	}

	public String getType() {
		 return getArguments().getString("type");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		mActivity = getActivity();
		mContext = getActivity().getBaseContext();
		Util.onActivityCreateSetTheme(getActivity());
		Util.setLocale(mContext);
		
		View v = inflater.inflate(R.layout.scheduler_list_layout, null);		
		mDB = new MyDatabase(mContext);
		
		TextView tv = (TextView) v.findViewById(R.id.tvInfo);
		tv.setVisibility(View.INVISIBLE);
		lvSchedule = (ListView) v.findViewById(R.id.lvScheduler);
		ItemListActivity.joinLayoutButtons(this, v, R.id.btAdd, R.id.btDelete);
		
		Ani.getListLayoutAniController();
		
		return v;	
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
				
		closeDatabase();
	}

	@Override
	public void onResume() {        
		// Rebuilding the adapter on each resume lets the list show edits made in BirthdayAdd once
		// the user returns.
		setAdapter();
        super.onResume();
    }
	
	/**
	 * Each close has its own try so that a failure on the cursor still lets the database close;
	 * the nulled fields make getCursor and the handlers reopen the database lazily.
	 */
	private void closeDatabase() {		
		try {
			if (csListView!=null)
			{				
				csListView.close();
				csListView = null;
			}
		} catch (Exception e) {
		}
		
		try {
			if (mDB!=null)
			{
				mDB.close();
				mDB = null;
			}
		} catch (Exception e) {
		}
	}
	
	private Cursor getCursor()
	{
		Cursor c ;
		// The database may have been closed by closeDatabase, so it is reopened on demand.
		if (mDB==null)
			mDB = new MyDatabase(mContext);
		
		// Sorting on status descending puts active records (status 1) ahead of inactive ones, then
		// sorts by name.
		c = mDB.queryBirthday(null, null, null, "status DESC,name");		
		return c;
	}
	
	private void setAdapter() {					
		// bindView is overridden without calling super, so the row views are filled there rather
		// than through this from/to mapping.
		String[] from = { "status", 
				"name",
				"number", 
				"message" }; 
		int[] to = { R.id.tvStatus, 
				R.id.textView1, 
				R.id.tvNumber, 
				R.id.textView4};
		
		// The previous cursor is closed before it is replaced, so repeated resumes do not leak
		// cursors.
		if (csListView!=null)
			csListView.close();
		
		csListView = getCursor();
		
		adp = new BirthdayCursorAdapter(mContext, 
				R.layout.birthday_list_item_layout, csListView, from, to);
				
		lvSchedule.setAdapter(adp);
	}
	
	private void refreshListView() {
    	// The new cursor goes into the adapter before the old one is closed, so the list is never
    	// left bound to a closed cursor.
    	Cursor c = getCursor();
    	adp.changeCursor(c);
    	if (csListView!=null)
    		csListView.close();
    	
    	csListView = c;
    }
	
	/**
	 * Parses the stored slash-separated form month/day/year/hour/minute/second, with a 1-based
	 * month. With bTime false it sets the full date, e.g. "3/15/1990/9/30/0" gives 15 March 1990
	 * 09:30:00; with bTime true it keeps today's date and sets only 09:30:00. On any parse error
	 * the calendar keeps the current time, or whatever fields were set before the failure.
	 */
	public static Calendar getBirthdayCalendar(String sBirthday, boolean bTime)
	{
		Calendar calBday = Calendar.getInstance();
		try {			
			String[] sarBDay = sBirthday.split("/");
			if (bTime)
			{					
				calBday.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sarBDay[3]));						
				calBday.set(Calendar.MINUTE, Integer.parseInt(sarBDay[4]));						
				calBday.set(Calendar.SECOND, Integer.parseInt(sarBDay[5]));
			} else
			{
				int iMonth =  Integer.parseInt(sarBDay[0]) ;
				iMonth--;
				calBday.set(Integer.parseInt(sarBDay[2]), 
						iMonth, 
						Integer.parseInt(sarBDay[1]),
						Integer.parseInt(sarBDay[3]),
						Integer.parseInt(sarBDay[4]),
						Integer.parseInt(sarBDay[5]));
			}
		} catch (Exception e) {			
		}		
		return calBday;
	}
	
	/**
	 * Checks the record in a fixed order: date not null, then number not empty, then message not
	 * empty. The first failure shows its own toast and returns false. If all pass, or no row has
	 * this id, it shows the "activated" toast and returns true, so callers use it only when
	 * activating.
	 */
	public static boolean checkBirthdayOK(Context context, long rowId) 
	{
		boolean ret = true;		
		Toast t = null;			
		MyDatabase myDB = new MyDatabase(context);
		String selection = "_id = "+ rowId;			
		Cursor c = myDB.queryBirthday(selection, null, null, null);
		
		if (c.moveToFirst()) 
		{
			String sBirthdate = c.getString(c.getColumnIndex("date"));
			String sNumber = c.getString(c.getColumnIndex("number"));
			String sMsg = c.getString(c.getColumnIndex("message"));
			if (sBirthdate==null)
			{
				t = Toast.makeText(context, 
						R.string.TEXT_Invalid_Birthdate,
			    		Toast.LENGTH_SHORT);
				ret = false;
			} else if ((sNumber==null) || sNumber.equals(""))
			{
				t = Toast.makeText(context, 
						R.string.TEXT_Invalid_Phone_Number,
			    		Toast.LENGTH_SHORT);
				ret = false;
			} else if ((sMsg==null) || sMsg.equals(""))
			{
				t = Toast.makeText(context, 
						R.string.TEXT_No_Birthday_Message,
			    		Toast.LENGTH_SHORT);
				ret = false;
			}
			
		}
		
		c.close();
		myDB.close();
		
		if (ret)			
		{
			t = Toast.makeText(context, 
					R.string.TEXT_Birthday_Activated,
		    		Toast.LENGTH_SHORT);
		}
		
		if (t!=null)
		{
 			// Shows the toast at the top of the screen, centered horizontally.
 			t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);    			
 			t.show();    		
		}
			
		return ret;
	}
	   	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Log.v(tag, "onActivityResult");
		
		// Cancelled picks, an empty result and other request codes all fall through without any
		// change.
		if (requestCode == MY_REQUEST_CODE && resultCode == Activity.RESULT_OK
				&& data != null) 
		{
			if (mContext==null)
				return;
			
			ContentResolver cr = mContext.getContentResolver();
			// The picked contact URI is queried only for its display name and contact id.
			String[] projection = { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID };
			Cursor c = cr.query(data.getData(), projection, null, null, null);		

			if (c.moveToFirst()) 
			{
				String displayName = c.getString(0);
				long contact_id = c.getLong(1);

				if (mDB==null)
					mDB = new MyDatabase(mContext);
				
				// The picker cursor is closed once its two values are read, because c is reused
				// for the duplicate check.
				if (c!=null) c.close();
				
				// prevent duplicate record for the same contact
				String selection = "contactId = " + contact_id;				
				c = mDB.queryBirthday(selection, null, null, null);				
				
				// A new record is created only when none exists yet for this contact id; picking
				// the same contact again does nothing.
				if ((c==null) || (c.getCount()<=0))
				{
					try {
						String sBday = null;
						Cursor cursor = getContactsBirthdays(contact_id);
						int nameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
						int idColumn = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
						int bDayColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE);

						// If the contact has several birthday events, the last one read wins; the
						// name and id values read here are discarded.
						while (cursor.moveToNext())
						{
						   cursor.getString(nameColumn);
						   cursor.getString(idColumn);
						   String bDay = cursor.getString(bDayColumn);
						   sBday = bDay;
						}
						 
						// Contacts store START_DATE as yyyy-MM-dd, and it is converted into the
						// app's own string with the same calendar for date and time. If parsing
						// fails, the raw contacts value is stored as is; a contact with no
						// birthday stores null, which bindView shows as unknown and
						// checkBirthdayOK rejects.
						if (sBday!=null)
						{
							try {								
								DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
								df.parse(sBday);								
								Calendar calBirthday = df.getCalendar();
								sBday = BirthdayAdd.getBirtdayString(calBirthday, calBirthday);								
							} catch (Exception e) {
								Log.d(tag, e.toString());
							}							
						}
						
						// The new record gets the default greeting from resources and is opened in
						// BirthdayAdd by its returned row id so the user can complete it.
						long lRowId = mDB.insertBirthday(contact_id, displayName, sBday, "", 
								getString(R.string.TEXT_Happy_Birthday), 0);
						
						Intent i = new Intent(mActivity, BirthdayAdd.class);
	    				i.putExtra("rowId", lRowId);
	    				startActivity(i);
					} catch (Exception e) {
					}
				}
			}
			
			if (c!=null) c.close();
		}
	}
	
	
	/**
	 * Selects the Data rows for this contact whose MIME type is the event type and whose event
	 * type is birthday. managedQuery leaves the cursor's lifecycle to the activity, so the caller
	 * does not close it.
	 */
	private Cursor getContactsBirthdays(long contact_id) {
		Uri uri = ContactsContract.Data.CONTENT_URI;
		String[] projection = new String[] {
		   ContactsContract.Contacts.DISPLAY_NAME,
		   ContactsContract.Data.CONTACT_ID,
		   ContactsContract.CommonDataKinds.Event.START_DATE,
		};

		String where =  ContactsContract.Data.CONTACT_ID + "=? AND "
			    + ContactsContract.Data.MIMETYPE + "= ? AND "
			    + ContactsContract.CommonDataKinds.Event.TYPE + "="
			    + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;

		String[] selectionArgs = new String[] {
		   Long.toString(contact_id),
		   ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
		};

		String sortOrder =  null; 
		return mActivity.managedQuery(uri, projection, where, selectionArgs, sortOrder);
	}
	
	/**
	 * Used only for select-all deletion. onActionButtonDeleteClick clears delete mode right after
	 * showing this dialog, so by the time a button is pressed the flags are already reset, and
	 * these handlers mainly restore the title bar and the list.
	 */
	private void deleteConfirmation(Context context) 
	{		
		AlertDialog.Builder alb = new AlertDialog.Builder(context);
		alb.setTitle(R.string.TEXT_Birthday);
		alb.setMessage(R.string.TEXT_DELETE_ALL_CONFIRM);
		alb.setIcon(android.R.drawable.ic_dialog_alert);
		alb.setNegativeButton(R.string.TEXT_No, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				exitDeleteMode();				
				((ItemListActivity) mActivity).showMainTitleBar();				
				refreshListView();
			}
		});

		alb.setPositiveButton(R.string.TEXT_Yes,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						if (mDB==null)
							mDB = new MyDatabase(mContext);
						
				    	mDB.deleteAllBirthday();
				    	
				    	// After all rows are gone, deactivation is called with row id 0 and the
				    	// schedule alarm is recomputed.
				    	BirthdayAdd.deactivateBirthday(mContext, 0, false);
				    	ScheduleSmsService.setScheduleAlarm(mContext);
				    	
				    	exitDeleteMode();
				    	((ItemListActivity) mActivity).showMainTitleBar();
				    	refreshListView();
					}
				});

		alb.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				((ItemListActivity) mActivity).showMainTitleBar();
				refreshListView();
			}
		});

		alb.create().show();
	}

	public void onTitleButtonAddClick(View v) {
		// Opens the system contact picker; its result arrives in onActivityResult under
		// MY_REQUEST_CODE.
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setData(ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent, MY_REQUEST_CODE);		
	}

	/**
	 * Despite the interface name, the sort title button starts FacebookActivity.
	 */
	public void onTitleButtonSortClick(View v) {
		Intent i =
                new Intent(mContext, FacebookActivity.class);
		startActivity(i);
	}
	
	/**
	 * Builds the action button label as "Delete" plus the number of ticked ids, e.g. three ids
	 * give "Delete 3"; with none ticked only "Delete" shows.
	 */
	private void updateSelectionCount() {

		String tmp = getString(R.string.TEXT_Delete);

		if (selection.size()>0)
			tmp += " "+ ""+selection.size();	

		((ItemListActivity) mActivity).btActionButton2.setText(tmp);
	}

	/**
	 * Resets only the flags and the ticks; callers refresh the list and the title bar themselves.
	 */
	private void exitDeleteMode() {
		
		bDeleteMode = false;
		bAllSelected = false;
		selection.clear();
	}
	
	public void onTitleButtonDeleteClick(View v) {
		
		bDeleteMode = true;
		((ItemListActivity) mActivity).showDeleteActionBar();		
		updateSelectionCount();
		// The refresh rebinds every row so that bindView swaps the toggles for checkboxes.
		refreshListView();
	}

	public void onActionButtonSelectClick(View v) 
	{		
		bAllSelected = true;
		
		// Queries every record directly rather than reading the list cursor, so the list's
		// position is not disturbed.
		Cursor c = mDB.queryBirthday(null, null, null, null);
		
		// With an empty table nothing is ticked, yet bAllSelected stays true, so delete still goes
		// to the confirmation dialog.
		if (c.getCount()>0)
		{
			c.moveToFirst();
			do
			{
				selection.put(c.getInt(c.getColumnIndex("_id")), true);				
				
			} while (c.moveToNext());
		}
		
		c.close();
		
		updateSelectionCount();
		refreshListView();
	}
	
	public void onActionButtonDeleteClick(View v) {
		
		if (bAllSelected)
		{
			deleteConfirmation(getActivity());
		} else
		{
			// Each ticked id has its alarm deactivated before its row is deleted, since
			// deactivation may still need the stored row.
			for (int i = 0; i < selection.size(); i++) {
				if (selection.valueAt(i))
				{
					int key = selection.keyAt(i);
					BirthdayAdd.deactivateBirthday(mContext, key, false);
					mDB.deleteBirthDay(key);
				}
			}
			
			refreshListView();
			((ItemListActivity) mActivity).showMainTitleBar();
		}
		
		exitDeleteMode();
	}

	/**
	 * Returns true only when it has left delete mode, so the back press is consumed then;
	 * otherwise it returns false.
	 */
	public boolean onBackKeyPressed() {
		
		boolean ret = false;		
		if (bDeleteMode)
		{
			exitDeleteMode();
			refreshListView();
			((ItemListActivity) mActivity).showMainTitleBar();
			ret = true;
		}
		return ret;
	}	
	
	/**
	 * Column indexes are cached from the first cursor; later cursors from getCursor run the same
	 * query, so those indexes stay valid after changeCursor.
	 */
	public class BirthdayCursorAdapter extends SimpleCursorAdapter {
		
		private int col_idx_id;
		private int col_idx_status;
		private int col_idx_contact_id;
		private int col_idx_name;
		private int col_idx_number;
		private int col_idx_msg;
		private int col_idx_birth_date;
			
		public BirthdayCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
			
			col_idx_id = c.getColumnIndex("_id");
			col_idx_contact_id = c.getColumnIndex("contactId");
			col_idx_status = c.getColumnIndex("status");
			col_idx_name = c.getColumnIndex("name");
			col_idx_number = c.getColumnIndex("number");			
			col_idx_msg = c.getColumnIndex("message");	
			col_idx_birth_date = c.getColumnIndex("date");	
			
			// The selection map is created once and kept across adapter rebuilds, so ticks survive
			// a resume.
			if (selection==null)
				selection = new SparseBooleanArray();
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			
			ImageView imgIcon = (ImageView) view.findViewById(R.id.img_icon);
			TextView tvName = (TextView) view.findViewById(R.id.tvName);
			TextView tvBirthday = (TextView) view.findViewById(R.id.tvBirthday);
			TextView tvNumber = (TextView) view.findViewById(R.id.tvNumber);
			TextView tvMsg = (TextView) view.findViewById(R.id.textView4);
			TextView tvTimeLeft = (TextView) view.findViewById(R.id.tvTimeLeft);
			ToggleButton cbStatus = (ToggleButton) view.findViewById(R.id.cbStatus);
			CheckBox checkbox1 = (CheckBox) view.findViewById(R.id.checkbox1);
			
			// The three listeners are fields shared by every row; they find the row's position
			// through the clicked view's parent.
			cbStatus.setOnClickListener(cbStatusOnclickListener);
			
			ViewGroup rlMain = (ViewGroup) view.findViewById(R.id.rlMain);
			rlMain.setOnClickListener(rlMainOnclickListener);
			if (bDeleteMode)
			{
				rlMain.setEnabled(false);
			} else
			{
				rlMain.setEnabled(true);
			}
			
			Calendar calBirthdate = Calendar.getInstance();
			Calendar calBirthdateTime = Calendar.getInstance();
			String sDate;
			
			// When no date is stored the row shows the unknown text, and both calendars stay at
			// the current time.
			String sBDay = cursor.getString(col_idx_birth_date); 
			if (sBDay!=null)					
			{
				calBirthdate = getBirthdayCalendar(sBDay, false);					
				// Produces text such as "Mar 15 ", and the locale time format then appends
				// something like "9:30 AM".
				sDate = (String) android.text.format.DateFormat.format("MMM dd ", calBirthdate.getTime());
				
				calBirthdateTime = getBirthdayCalendar(sBDay, true);					
				sDate += android.text.format.DateFormat.getTimeFormat(mContext).format(calBirthdateTime.getTime());
				
			} else
			{
				sDate = getString(R.string.TEXT_UNKNOWN);
			}
			tvBirthday.setText(sDate);
			
			// For active rows the time left is measured to the next occurrence that
			// getComingBirthday works out from the stored date and time.
			int status = cursor.getInt(col_idx_status);
			if (status==0)
			{
				tvTimeLeft.setVisibility(View.GONE);
				cbStatus.setChecked(false);
			} else
			{
				calBirthdate = BirthdayAdd.getComingBirthday(calBirthdate, 
						calBirthdateTime);
				
				tvTimeLeft.setText(ScheduleFragment.getTimeLeft(
						mContext, calBirthdate.getTimeInMillis()));
				tvTimeLeft.setVisibility(View.VISIBLE);
				cbStatus.setChecked(true);
			}
			
			String name = cursor.getString(col_idx_name) + 
					" ("+cursor.getString(col_idx_number)+")";
			tvName.setText(name);
			
			tvNumber.setVisibility(View.GONE);
			tvMsg.setText(cursor.getString(col_idx_msg));
			
			try {
				// The photo is looked up by contact id; a null bitmap or any exception falls back
				// to the default icon.
				Bitmap bm = BitmapFactory.decodeStream(InstantMessageFragment.openPhoto(
						mContext, cursor.getLong(col_idx_contact_id)));
		    			if (bm==null)
		    				imgIcon.setImageResource(R.drawable.android_logo);
		    			else
		    				imgIcon.setImageBitmap(bm);
		    		} catch (Exception e) {
		    			imgIcon.setImageResource(R.drawable.android_logo);
		    		} 
			
			if (bDeleteMode)
			{
				cbStatus.setVisibility(View.GONE);
				checkbox1.setVisibility(View.VISIBLE);
				checkbox1.setOnClickListener(checkbox1OnClick);
				// The tag carries the record's _id, so the checkbox listener needs no cursor
				// positioning; the checked state is restored from selection because row views are
				// recycled.
				checkbox1.setTag(cursor.getInt(col_idx_id));				
				checkbox1.setChecked(selection.get(cursor.getInt(col_idx_id), false));
			} else
			{				
				checkbox1.setVisibility(View.GONE);
				cbStatus.setVisibility(View.VISIBLE);				
			}
		}
		
		// ================================================ Click handlers
		
		private View.OnClickListener rlMainOnclickListener = 
				new View.OnClickListener() {
			public void onClick(View v) {

				// The position of the row view moves the shared list cursor, and column 0 is read
				// as the row id handed to BirthdayAdd.
				int pos = lvSchedule.getPositionForView((View)v.getParent());
				csListView.moveToPosition(pos);
				
				Intent i = new Intent(mActivity, BirthdayAdd.class);				
    			i.putExtra("rowId", csListView.getLong(0));    				
    			startActivity(i);
				
			}
		};
		
		private View.OnClickListener checkbox1OnClick = 
				new View.OnClickListener() {
			public void onClick(View v) {

				boolean isChecked = ((CheckBox) v).isChecked();			
				int key = (Integer) v.getTag();
				
				// Unticking removes the key rather than storing false, so selection.size() equals
				// the tick count that updateSelectionCount shows.
				if (isChecked)
					selection.put(key, isChecked);
				else
					selection.delete(key);
							
				// Any manual tick change drops select-all, so delete falls back to removing ids
				// one by one.
				bAllSelected = false;
				updateSelectionCount();
			}
		};
		
		private View.OnClickListener cbStatusOnclickListener = 
				new View.OnClickListener() {
			
			public void onClick(View v) {
				
				ToggleButton cb = (ToggleButton) v;				
				int pos = lvSchedule.getPositionForView((View)v.getParent());
				
				csListView.moveToPosition(pos);				
				long rowId = csListView.getLong(csListView.getColumnIndex("_id"));
				
				// The toggle has already flipped when this runs; if validation fails it is set
				// back to off and nothing is stored.
				if (cb.isChecked())
				{
					if (!checkBirthdayOK(v.getContext(), rowId))
					{
						cb.setChecked(false);
						return;
					}
					
					// The status becomes 1 in the database first, and the alarm is then set from
					// the stored date string.
					mDB.updateBirthday(rowId, -1, null, 
    						null, null, null, 1);
					
					// Activate Birthday
					String sBDay = csListView.getString(csListView.getColumnIndex("date"));
					Calendar calBirthday = getBirthdayCalendar(sBDay, false);
					Calendar calBirthdayTime = getBirthdayCalendar(sBDay, true);					
					BirthdayAdd.activateBirthday(mContext, rowId, calBirthday, calBirthdayTime);
				} else
				{
					mDB.updateBirthday(rowId, -1, null, 
    						null, null, null, 0);
					// Deactivate Birthday
					BirthdayAdd.deactivateBirthday(mContext, rowId, true);					
				} 
				
				// The refresh re-sorts the list, so the toggled row can move, because active rows
				// sort first.
				refreshListView();								
			}
		};
	}
}
