/*
 * Shows one tab of scheduled text messages as a list read from MyDatabase, and handles the main
 * screen's title, action and back-key callbacks for that list. The tab name from the arguments
 * picks which statuses getCursor queries. setAdapter builds a fresh adapter on each resume, and
 * refreshListView swaps in a new cursor after every change. A tap puts the list into edit mode
 * with one row chosen by list position, while the title delete button starts delete mode, where
 * rows are checked by their _id; both modes share the selection array. After rows on the schedule
 * tab are deleted, or a row is paused or resumed, ScheduleSmsService.setScheduleAlarm is called so
 * the alarm follows the table.
 */
package com.valdafen.autosms.scheduler.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.valdafen.autosms.Ani;
import com.valdafen.autosms.Consts;
import com.valdafen.autosms.MyDatabase;
import com.valdafen.autosms.R;
import com.valdafen.autosms.TitleTabsFragment;
import com.valdafen.autosms.Util;
import com.valdafen.autosms.main.ItemListActivity;
import com.valdafen.autosms.scheduler.ScheduleOptions;
import com.valdafen.autosms.scheduler.ScheduleSmsService;
import com.valdafen.autosms.scheduler.SchedulerAdd;

import java.util.Calendar;

/**
 * Most handlers cast the hosting activity to ItemListActivity without checking, so the fragment
 * must be hosted there; only the row click checks the type first.
 */
public class ScheduleFragment extends Fragment implements ItemListActivity.OnTitleButtonActClickListener,
		ItemListActivity.OnTitleButtonDeleteClickListener, ItemListActivity.OnActionButtonSelectClickListener,
		ItemListActivity.OnActionButtonDeleteClickListener, ItemListActivity.OnBackKeyPressedListener,
		ItemListActivity.OnActionButtonSendClickListener, ItemListActivity.OnActionButtonEditClickListener,
		ItemListActivity.OnActionButtonCopyClickListener, ItemListActivity.OnActionButtonPauseClickListener,
		ItemListActivity.OnOverFlowButtonClickListener {
	/**
	 * Tab names passed to newInstance; getCursor has branches only for the schedule and history
	 * names.
	 */
	public static final String	TAB_NAME_HISTORY	= "history";
	public static final String	TAB_NAME_SCHEDULE	= "schedule";
	public static final String	TAB_NAME_BIRTHDAY	= "birthday";

	private LayoutAnimationController listLayoutAniController;

	/**
	 * Opened in onCreateView and reopened when needed by getCursor and some handlers, since
	 * onPause and onDestroy close it and set it to null.
	 */
	private MyDatabase			myDB				= null;
	/**
	 * The cursor the list currently shows; action handlers move it by list position to read the
	 * chosen row, so it must be replaced whenever the adapter's cursor is.
	 */
	private Cursor				csListView			= null;

	private ListView			lvSchedule;

	private Context				mContext;
	private Activity			mActivity;

	/**
	 * Read from the arguments in onCreateView and compared with the TAB_NAME constants to choose
	 * the query, the delete-all statuses and whether the alarm is reset.
	 */
	private String				tabName				= "";

	ScheduleCursorAdapter adp = null;

	private TextView			tvInfo;
	
	/**
	 * Only the type string goes into the arguments bundle, which is where getType reads it back,
	 * so it is kept when the fragment is recreated.
	 */
	public static ScheduleFragment newInstance(String type, TitleTabsFragment titleTabs) {
		ScheduleFragment fragment = new ScheduleFragment();
		Bundle args = new Bundle();
		args.putString("type", type);
		fragment.setArguments(args);
		return fragment;
	}

	public String getType() {
		return getArguments().getString("type");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActivity = getActivity();
		mContext = getActivity().getBaseContext();
		Util.onActivityCreateSetTheme(getActivity());
		Util.setLocale(mContext);
		View v = inflater.inflate(R.layout.scheduler_list_layout, null);
		tabName = getType();
		myDB = new MyDatabase(mContext);
		tvInfo = (TextView) v.findViewById(R.id.tvInfo);
		tvInfo.setText(R.string.TEXT_SCHEDULE_ADD_NEW_INFO);
		tvInfo.setVisibility(View.INVISIBLE);
		if (myDB == null) myDB = new MyDatabase(mContext);
		// Closes a cursor left from an earlier view of this fragment instance; the list itself is
		// filled later by onResume.
		if (csListView != null) csListView.close();

		lvSchedule = (ListView) v.findViewById(R.id.lvScheduler);
		lvSchedule.setOnItemClickListener(lvScheduleOnItemClickListener);
		ItemListActivity.joinLayoutButtons(this, v, R.id.btAdd, R.id.btDelete);

		listLayoutAniController = Ani.getListLayoutAniController();
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the sent-schedule notification whenever this list is shown.
		nm.cancel(Consts.NOTI_SCHEDULE_SENT_SN);
		return v;
	}

	private AdapterView.OnItemClickListener	lvScheduleOnItemClickListener	= new AdapterView.OnItemClickListener() {
																@Override
																public void onItemClick(AdapterView<?> arg0, View view,
																		int pos, long arg3) 
																{
																	// A tap enters single-select edit mode and replaces
																	// any earlier selection with this row; only the main
																	// screen has the bar for it.
																	if (!(mActivity instanceof ItemListActivity))
																		return;
																	// pos is the list position, not the row id, so Send,
																	// Edit, Copy and Pause later read the row by moving
																	// csListView to this position.
																	bEditMode = true;
																	selection.clear();
																	selection.put(pos, true);
																	((ItemListActivity)mActivity).showMoreActionBar();
																	refreshListView();
																}
															};
																													
	// Layout: Scheduler List
	private SparseBooleanArray	selection				= null;
	/**
	 * Set by a row tap; while true, selection holds one list position and bindView highlights that
	 * row.
	 */
	private boolean				bEditMode				= false;
	/**
	 * Set by the title delete button; while true, rows show checkboxes and selection holds checked
	 * row _id values, which onActionButtonDeleteClick deletes one by one.
	 */
	private boolean				bDeleteMode				= false;
	/**
	 * Set only by select-all and cleared by any single checkbox click; when true, the delete
	 * button asks for confirmation and then deletes by status across the whole tab instead of by
	 * id.
	 */
	private boolean				bAllSelected			= false;

	/**
	 * Binds each scheduler row to the item layout by hand; column indexes are looked up once from
	 * the constructor's cursor, so cursors passed later through changeCursor must have the same
	 * columns.
	 */
	public class ScheduleCursorAdapter extends SimpleCursorAdapter {
		private int				col_idx_status, col_idx_failed_count, col_idx_time, col_idx_msg, col_idx_recurrence, col_idx_recur_time, col_idx_send_disp;
		/**
		 * Labels indexed by the recurrence column value, so that value has to stay within the
		 * array's bounds.
		 */
		private final String[]	strRecurrenceArray	= getResources().getStringArray(R.array.msg_recurrence_array);
		/**
		 * The tag is the row _id set in bindView; checking adds it to selection and unchecking
		 * removes it, and either way select-all no longer applies, so delete falls back to the
		 * per-id path.
		 */
		private View.OnClickListener checkbox1OnClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean isChecked = ((CheckBox)v).isChecked();
				int key = (Integer)v.getTag();
				if (isChecked)
					selection.put(key, isChecked);
				else
					selection.delete(key);
				bAllSelected = false;
				updateSelectionCount();
			}			
		};
		
		private int col_idx_id;

		public ScheduleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			// With a null cursor, as on a tab getCursor does not handle, every index stays 0.
			if (c != null) {
				col_idx_status = c.getColumnIndex("status");
				col_idx_failed_count = c.getColumnIndex("failed");

				col_idx_time = c.getColumnIndex("time");
				col_idx_msg = c.getColumnIndex("msg");
				col_idx_recurrence = c.getColumnIndex("recurrence");
				col_idx_recur_time = c.getColumnIndex("re_times");
				col_idx_send_disp = c.getColumnIndex("send_to_disp");
				col_idx_id = c.getColumnIndex("_id"); 
			}
			// Created once and shared with the fragment's handlers; later adapters from setAdapter
			// reuse the existing array instead of replacing it.
			if (selection == null) selection = new SparseBooleanArray();

		}

		/**
		 * Override so we can do a custom binding for the variables to the view
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Get the row items we want to play with  
			TextView tvStatus = (TextView) view.findViewById(R.id.tvStatus);
			TextView tvDateTime = (TextView) view.findViewById(R.id.textView1);
			TextView tvTo = (TextView) view.findViewById(R.id.textView2);
			TextView tvMsg = (TextView) view.findViewById(R.id.textView7);

			TextView tvRecurrence = (TextView) view.findViewById(R.id.tvRecurrent);
			CheckBox checkbox1 = (CheckBox) view.findViewById(R.id.checkbox1);
			
			RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.schedule_list_item);
			// Reset on every bind because list rows are recycled; otherwise a highlight would stay
			// on a reused view.
			layout.setBackgroundResource(Util.resDiagFull);
			// Edit mode keys selection by list position, so the cursor position is what gets
			// compared.
			if (bEditMode)  {
				// highlight the selected row
				if (selection.get(cursor.getPosition(), false)) {
					layout.setBackgroundResource(R.color.Ics_Blue2);
					Util.AutoLog("set baground color");
				}
				Util.AutoLog("lvSchedule pos" + lvSchedule.getCheckedItemPosition());
			}
			// Use the getTimeLeft helper function to format a string from the position relative to the time
			// and the current time
			String   status = cursor.getString(col_idx_status);
			// A failed row puts its retry count before the label when the failed column is above
			// zero, so 3 shows "3 " plus TEXT_FAILED; paused rows are red, and other rows are
			// green.
			if (status.equals("Failed")) { //show failed status
				tvStatus.setTextColor(Color.RED);
				if (cursor.getInt(col_idx_failed_count) > 0) {
                    // # Retries: 
					tvStatus.setText(cursor.getInt(col_idx_failed_count) + " " + getString(R.string.TEXT_FAILED));
				} else {
					tvStatus.setText(getString(R.string.TEXT_FAILED));
				}
			} else if (status.equals("Pause")) {
				tvStatus.setTextColor(Color.RED);
				tvStatus.setText("Pause");
			} else {
				tvStatus.setTextColor(Color.rgb(84, 180, 50));
				if (status.equals("Sent")) {
					tvStatus.setText(getString(R.string.TEXT_SENT));
				} else {
					tvStatus.setText(getTimeLeft(mContext, cursor.getLong(col_idx_time)));
				}
			}

			//set date string
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(cursor.getLong(col_idx_time));
			String sDate = DateFormat.format("E, MMMM dd, yyyy ", cal.getTime()).toString();
			// The date part uses a fixed pattern, while the time part follows the device's 12- or
			// 24-hour setting.
			sDate += DateFormat.getTimeFormat(mActivity.getApplicationContext()).format(cal.getTime());
			tvDateTime.setText(sDate);

			// get the contact name and display it in the widget 
			tvTo.setText(cursor.getString(col_idx_send_disp));
			tvMsg.setText(cursor.getString(col_idx_msg));
			int iRecur_times = cursor.getInt(col_idx_recur_time);
			int iRecurrence = cursor.getInt(col_idx_recurrence);
			String sRecur_times = "";
			// Only recurring rows get a suffix: recurrence 2 with re_times 3 gives the label at
			// index 2 plus ", 3 " and TEXT_TIMES_LEFT, while re_times 1 uses the singular
			// TEXT_TIME_LEFT.
			if (iRecurrence > 0) {
				if (iRecur_times != 0) { //if iRecur_times==0 Non Stop Recurrent
					if (iRecur_times > 1) sRecur_times += ", " + iRecur_times + " " + getString(R.string.TEXT_TIMES_LEFT);
					else sRecur_times += ", " + iRecur_times + " " + getString(R.string.TEXT_TIME_LEFT);
				} else sRecur_times += ", " + getString(R.string.TEXT_NON_STOP);
			}
			tvRecurrence.setText(strRecurrenceArray[cursor.getInt(col_idx_recurrence)] + sRecur_times);

			// Checkbox state comes from selection by _id rather than from the view, so checks
			// survive scrolling and refreshes.
			if (bDeleteMode) {
				checkbox1.setVisibility(View.VISIBLE);
				checkbox1.setOnClickListener(checkbox1OnClick);
				checkbox1.setTag(cursor.getInt(col_idx_id));
				checkbox1.setChecked(selection.get(cursor.getInt(col_idx_id), false));
			} else {
				checkbox1.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The schedule tab gets Pending and Pause rows, soonest first, and shows the add-new hint when
	 * there are none. The history tab gets Failed and Sent rows, newest first. Any other tab name
	 * returns null.
	 */
	private Cursor getCursor() {
		Cursor c = null;
		if (myDB == null) myDB = new MyDatabase(mContext);
		if (TAB_NAME_SCHEDULE.equals(tabName)) {
			String selection = "status = ? OR status = ?";
			String[] selectionArgs = new String[] { "Pending", "Pause" };
			c = myDB.queryScheduler(selection, selectionArgs, null, "time");
			if (c == null || c.getCount() <= 0) {
				tvInfo.setVisibility(View.VISIBLE);
			} else {
				tvInfo.setVisibility(View.INVISIBLE);
			}
		} else if (TAB_NAME_HISTORY.equals(tabName)) {
			String selection = "status = ? OR status = ?";
			String[] selectionArgs = new String[] { "Failed", "Sent" };
			c = myDB.queryScheduler(selection, selectionArgs, null, "time DESC");
		}
		return c;
	}

	/**
	 * Called from onResume, where getCursor also reopens the database that onPause closed.
	 */
	private void setAdapter() {
		String[] from = new String[] { "status", "time_disp", "send_to_disp", "msg", "recurrence" };
		int[] to = new int[] { R.id.tvStatus, R.id.textView1, R.id.textView2, R.id.textView7, R.id.tvRecurrent };
		if (csListView != null) csListView.close();
		csListView = getCursor();
		adp = new ScheduleCursorAdapter(mContext, R.layout.scheduler_list_item_layout, csListView, from, to);
		lvSchedule.setAdapter(adp);
	}

	/**
	 * Keeps csListView pointing at the cursor the adapter displays, so the action handlers read
	 * the same rows the user sees.
	 */
	private void refreshListView() {
		Cursor c = getCursor();
		// update the adapter to reflect the new cursor, and old cursor will closed.
		adp.changeCursor(c);
		if (csListView != null) csListView.close();
		csListView = c;
	}

	@Override
	public void onDestroy() {
		// Errors while closing are ignored so that super.onDestroy still runs.
		try {
			if (csListView != null) {
				csListView.close();
				csListView = null;
			}
		} catch (Exception e) {
		}
		try {
			if (myDB != null) {
				myDB.close();
				myDB = null;
			}
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Closing here and rebuilding in onResume means the cursor and database are held only
		// while the fragment is in the foreground.
		try {
			if (csListView != null) {
				csListView.close();
				csListView = null;
			}
		} catch (Exception e) {
		}
		try {
			if (myDB != null) {
				myDB.close();
				myDB = null;
			}
		} catch (Exception e) {
		}
		super.onPause();
	}

	// refresh ListView every time you come on this screen
	@Override
	public void onResume() {
		setAdapter();
		super.onResume();
	}

	/**
	 * Returns a rounded-down count in the largest unit that fits, followed by "...". For a time 90
	 * minutes ahead, diff is 5,400,000 ms, which is not above one day but is above one hour, so
	 * 5,400,000 / 3,600,000 = 1 gives "1 " plus TEXT_HOUR. A difference of exactly one day is not
	 * above oneday, so it reads as 24 hours. Past times and anything under a minute give "0 " plus
	 * TEXT_MIN.
	 */
	public static String getTimeLeft(Context context, long lTime) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(lTime);
		long curTime = System.currentTimeMillis();
		long diff = lTime - curTime;
		long oneday = 1000 * 60 * 60 * 24;
		long onehour = 1000 * 60 * 60;
		long onemin = 1000 * 60;
		String ret = "";
		if (diff > oneday) {
			diff /= oneday;
			ret = diff + " " + ((diff > 1) ? context.getString(R.string.TEXT_DAYS) : context.getString(R.string.TEXT_DAY));
		} else if (diff > onehour) {
			diff /= onehour;
			ret = diff + " " + ((diff > 1) ? context.getString(R.string.TEXT_HOURS) : context.getString(R.string.TEXT_HOUR));
		} else if (diff > onemin) {
			diff /= onemin;
			ret = diff + " " + ((diff > 1) ? context.getString(R.string.TEXT_MINS) : context.getString(R.string.TEXT_MIN));
		} else {
			ret = "0 " + context.getString(R.string.TEXT_MIN);
		}
		ret += "...";
		return ret;
	}

	@Override
	public void onTitleButtonAddClick(View v) {
		Intent i = new Intent(v.getContext(), SchedulerAdd.class);
		startActivity(i);
	}

	/***
	 * Update count selected item
	 */
	private void updateSelectionCount() {
		// Four selected ids, for example, show the delete label followed by " 4"; with none
		// selected, only the label is shown.
		String	tmp = getString(R.string.TEXT_Delete);
		if (selection.size() > 0) ((ItemListActivity)mActivity).btActionButton2.setText(tmp + " " + selection.size());
		else ((ItemListActivity)mActivity).btActionButton2.setText(tmp);
	}

	/***
	 * Exit delete mode
	 */
	private void exitDeleteMode() {
		// Clears the flags and ids without redrawing the list.
		bDeleteMode = false;
		bAllSelected = false;
		selection.clear();
	}
	
	@Override
	public void onTitleButtonDeleteClick(View v) {
		// Redrawing makes every row show its checkbox.
		bDeleteMode = true;
		((ItemListActivity) mActivity).showDeleteActionBar();
		updateSelectionCount();
		refreshListView();
	}

	@Override
	public void onActionButtonSelectClick(View v) {
		// Reads every _id from csListView, not just the visible rows, so the count covers the
		// whole tab.
		bAllSelected = true;
		if (csListView.getCount() > 0) {
			csListView.moveToFirst();
			int idx = csListView.getColumnIndex("_id");
			do {
				selection.put(csListView.getInt(idx), true);
			} while (csListView.moveToNext());
		}
		updateSelectionCount();
		refreshListView();
	}

	@Override
	public void onActionButtonDeleteClick(View v) {
		// The dialog does not block, so exitDeleteMode below runs before the user answers; the
		// dialog's buttons then delete by status and redraw without using selection.
		if (bAllSelected) { //delete all
			deleteConfirmation(getActivity());
		} else {
			int key;
			// Keys here are row _id values, as set by the checkboxes and select-all.
			for (int i = 0; i < selection.size(); i++) {
				if (selection.valueAt(i)) {
					key = selection.keyAt(i);
					myDB.deleteScheduler(Integer.toString(key));
					Util.AutoLog("scheduleId" + key);
				}
			}
			refreshListView();
			((ItemListActivity) mActivity).showMainTitleBar();
			// Only the schedule tab lists Pending and Pause rows, so only there is the alarm
			// recomputed.
			if (tabName.equals(TAB_NAME_SCHEDULE)) {
				ScheduleSmsService.setScheduleAlarm(mContext);
			}
		}
		exitDeleteMode();
	}

	@Override
	public boolean onBackKeyPressed() 
	{
		// Returns true only when the key closed delete mode or edit mode; the main title bar is
		// shown in every case.
		boolean bOk = false;
		((ItemListActivity)mActivity).showMainTitleBar();
		if (bDeleteMode) {
			exitDeleteMode();
			refreshListView();
			bOk = true;
		} else
			if (bEditMode) {
				bEditMode = false;
				selection.clear();
				refreshListView();
				bOk = true;
			}
		return bOk;
	}

	@Override
	public void onActionButtonSendClick(View v) {
		// In edit mode the only key is the tapped list position, and it is read before the
		// selection is cleared.
		int position = selection.keyAt(0);
		bEditMode = false;
		selection.clear();
		refreshListView();
		// Create new schedule and send it now.
		{
			// Prepare add 
			Calendar calCurrent = Calendar.getInstance();
			String strDateTime = DateFormat.getMediumDateFormat(mContext).format(calCurrent.getTime());
			strDateTime += " " + DateFormat.getTimeFormat(mContext).format(calCurrent.getTime());
			// refreshListView above replaced csListView, so the position applies to the reloaded
			// cursor. Columns 3, 4 and 5 are read by index, so this relies on the column order
			// queryScheduler returns.
			csListView.moveToPosition(position);
			// create new schedule
			myDB.insertScheduler(0, calCurrent.getTimeInMillis(), strDateTime, csListView.getString(3), 
					csListView.getString(4), csListView.getString(5), "Pending", 0, 0, 0);
			// The copy is stored as a Pending row due now, and the service is started with the
			// AlarmUp and Action extras.
			Intent i = new Intent(mContext, ScheduleSmsService.class);
			i.putExtra("AlarmUp", true);
			i.putExtra("Action", "update");
			mContext.startService(i);
		}
		((ItemListActivity) mActivity).showMainTitleBar();
	}

	@Override
	public void onActionButtonEditClick(View v) {
		// Column 0 is passed as the row id to SchedulerAdd, which is told by Mode whether to edit
		// that row or copy it.
		csListView.moveToPosition(selection.keyAt(0));
		Intent intent = new Intent(mContext, SchedulerAdd.class);
		intent.putExtra("_id", csListView.getString(0));
		intent.putExtra("Mode", "Edit");
		startActivity(intent);
		bEditMode = false;
		selection.clear();
		((ItemListActivity) mActivity).showMainTitleBar();
	}

	@Override
	public void onActionButtonCopyClick(View v) {
		// Same as edit, except that Mode is Copy.
		csListView.moveToPosition(selection.keyAt(0));
		Intent intent = new Intent(mContext, SchedulerAdd.class);
		intent.putExtra("_id", csListView.getString(0));
		intent.putExtra("Mode", "Copy");
		startActivity(intent);
		bEditMode = false;
		selection.clear();
		((ItemListActivity) mActivity).showMainTitleBar();
	}

	@Override
	public void onActionButtonPauseClick(View v) {
		// Toggles only between Pending and Pause; a row with any other status is left as it is,
		// but the alarm is still reset and the list redrawn.
		csListView.moveToPosition(selection.keyAt(0));
		if (myDB == null) myDB = new MyDatabase(mContext);
		String sStatus = csListView.getString(csListView.getColumnIndex("status"));
		if (sStatus.equals("Pending")) {
			myDB.updateScheduleStatus(csListView.getLong(0), "Pause", 0);
		} else
			if (sStatus.equals("Pause")) {
				myDB.updateScheduleStatus(csListView.getLong(0), "Pending", 0);
			}
		// reset the schedule alarm
		ScheduleSmsService.setScheduleAlarm(mContext);
		refreshListView();
		// reset the view and exit the layout on pause
		bEditMode = false;
		selection.clear();
		((ItemListActivity) mActivity).showMainTitleBar();
		Util.AutoLog("OnActionButtonPauseClick");
	}

	/***
	 * Confirm delete dialog
	 * @param context
	 */
	private void deleteConfirmation(Context context) {
		// No only leaves delete mode and redraws; Yes removes every row with this tab's statuses.
		AlertDialog.Builder alb = new AlertDialog.Builder(context);
		alb.setTitle(R.string.TEXT_SCHEDULE_SMS);
		alb.setMessage(R.string.TEXT_DELETE_ALL_CONFIRM);
		alb.setIcon(android.R.drawable.ic_dialog_alert);

		alb.setNegativeButton(context.getString(R.string.TEXT_No),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						exitDeleteMode();
						((ItemListActivity) mActivity).showMainTitleBar();
						refreshListView();
					}
				});

		alb.setPositiveButton(context.getString(R.string.TEXT_Yes),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (myDB == null) myDB = new MyDatabase(mContext);
						//C_STATUS = 'Failed' OR C_STATUS = 'Sent'
						if (tabName.equals(TAB_NAME_HISTORY)) {
							myDB.deleteSchedulerByStatus("Failed");
							myDB.deleteSchedulerByStatus("Sent");
							Util.AutoLog("Delete Schedule History by status");
						} else {
							myDB.deleteSchedulerByStatus("Pending");
							myDB.deleteSchedulerByStatus("Pause");
							Util.AutoLog("Delete Schedule by status");
						}
						// Queries the whole table, not just this tab, so the id sequence is reset
						// only when both tabs are empty.
						Cursor c = myDB.queryScheduler(null, null, null, null);
						//if Table is empty delete all from Table sqlite_sequence
						if (c.getCount() <= 0) myDB.deleteSchedulerSequence();
						if (c != null) c.close();

						refreshListView();
						exitDeleteMode();
						((ItemListActivity) mActivity).showMainTitleBar();
						if (tabName.equals(TAB_NAME_SCHEDULE)) {
							ScheduleSmsService.setScheduleAlarm(mContext);
						}
					}
				});

		alb.create().show();
	}

	@Override
	public void onOverFlowButtonClick(View v) {
		// Opens ScheduleOptions without changing any state of this fragment.
		Intent intent = new Intent(mContext, ScheduleOptions.class);
        startActivity(intent);
		
	}
}
