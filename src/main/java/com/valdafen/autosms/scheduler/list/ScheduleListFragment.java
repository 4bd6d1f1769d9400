/*
 * Lists scheduled or past text messages from a ProfileDb table and handles the action buttons that
 * the hosting ItemListActivity passes to it through its listener interfaces. The "type" fragment
 * argument picks the rows: pending and paused entries ordered by time, or failed and sent ones
 * newest first. onResume builds the adapter over a fresh cursor, and each action swaps that cursor
 * through refreshCursor so the rows redraw with the current selection. The selection lives in
 * checkedItems alongside three mode flags, which bindView reads to tint rows or show checkboxes.
 * onPause and onDestroy close the cursor and database, so nothing here may touch them until
 * onResume runs again.
 */
package com.valdafen.autosms.scheduler.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationManagerCompat;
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

import com.valdafen.autosms.AutoSmsUtil;
import com.valdafen.autosms.Consts;
import com.valdafen.autosms.LayoutAnimations;
import com.valdafen.autosms.ProfileDb;
import com.valdafen.autosms.R;
import com.valdafen.autosms.main.ItemListActivity;
import com.valdafen.autosms.scheduler.ScheduleOptions;
import com.valdafen.autosms.scheduler.ScheduleSmsService;
import com.valdafen.autosms.scheduler.SchedulerAdd;

import java.util.Calendar;

public class ScheduleListFragment extends Fragment implements
		ItemListActivity.OnCopyClickListener,
		ItemListActivity.OnBackPressedListener,
		ItemListActivity.OnEditClickListener, ItemListActivity.OnSelectClickListener,
		ItemListActivity.OnSelectAllClickListener,
		ItemListActivity.OnDeleteClickListener,
		ItemListActivity.OnAddClickListener,
		ItemListActivity.OnOptionsClickListener,
		ItemListActivity.OnPauseClickListener,
		ItemListActivity.OnResendClickListener
		{


	private Context context;
	private Activity activity;
	private ListView listView;
	private TextView emptyView;
	private ProfileDb database = null;
	private Cursor cursor = null;
	private LayoutAnimationController layoutAnimation;


	/**
	 * Set from the fragment arguments in onCreateView; any value other than the two recognised
	 * ones makes queryCursor return null.
	 */
	private String type = ""; // schedule, history

	ScheduleCursorAdapter adapter = null;
  
    /**
     * A tap replaces the whole selection with just this row's list position, the activity shows
     * per-item actions, and the requery makes bindView repaint that row highlighted.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			multiSelectMode = true;
			checkedItems.clear();
			checkedItems.put(position, true);
			
			((ItemListActivity)activity).showItemActions();
			
			refreshCursor();
			
		}
	};
	
	/**
	 * Stays null until the first ScheduleCursorAdapter is built. In multi-select mode the keys are
	 * list positions; in delete mode they are row _id values taken from the checkbox tags.
	 */
	private SparseBooleanArray checkedItems = null;

	/**
	 * Reopens the database when onPause has closed it. Only the schedule list toggles the
	 * empty-view hint; the history list never changes it.
	 */
	private Cursor queryCursor() {
		Cursor cursor = null;
		if (database == null) {
			database = new ProfileDb(context);
		}
		if ("schedule".equals(type)) {
			cursor = database.query(
					"status = ? OR status = ?", new String[]{"Pending", "Pause"},null,
					"time");

			if (cursor != null && cursor.getCount() > 0) {
				emptyView.setVisibility(View.INVISIBLE);

			} else {
				emptyView.setVisibility(View.VISIBLE);
			}
			return cursor;
		} else if ("history".equals(type)) {
			cursor = database.query(
					"status = ? OR status = ?", new String[]{"Failed", "Sent"},null, "time DESC");

			return cursor;

		}

		return null;

	}

	  
	/**
	 * multiSelectMode means one tapped row awaits an item action, deleteMode shows the checkboxes,
	 * and selectAllMode makes delete remove every row of this list by status instead of by checked
	 * ids.
	 */
	private boolean multiSelectMode = false;
	private boolean deleteMode = false;
	private boolean selectAllMode = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		// context is the activity's base context; the delete dialog is built with getActivity
		// instead.
		activity = getActivity();
		context = getActivity().getBaseContext();
		
		AutoSmsUtil.applyTheme(getActivity());
		AutoSmsUtil.applyLocale(context);
		View root = inflater.inflate(R.layout.scheduler_list_layout, null);

		type = getListType();

		 
		database = new ProfileDb(context);
 
	 
		emptyView = (TextView) root.findViewById(R.id.tvInfo);
		emptyView.setText(R.string.TEXT_SCHEDULE_ADD_NEW_INFO);
		emptyView.setVisibility(View.INVISIBLE);

		if (database == null) {
			database = new ProfileDb(context);
		}

		if (cursor != null) {
			cursor.close();
		}
		

		listView = (ListView) root.findViewById(R.id.lvScheduler);

		listView.setOnItemClickListener(itemClickListener);

 		 layoutAnimation = LayoutAnimations.create();
 		
		// Opening the list clears the notification posted for sent scheduled messages.
		NotificationManagerCompat.from(this.context).cancel(Consts.NOTI_SCHEDULE_SENT_SN);
		return root;
	}

	/**
	 * bindView sets every view itself, so this column-to-view mapping only supplies the
	 * constructor arguments.
	 */
	private void setupAdapter() {
		String[] columns = new String[]{ "status", "time_disp", "send_to_disp",
				"msg", "recurrence"};
		int[] to = new int[]{R.id.tvStatus, R.id.textView1,
				R.id.textView2, R.id.textView7, R.id.tvRecurrent};

		if (cursor != null) {
			cursor.close();
		}

		cursor = queryCursor();
		
		  
		adapter = new ScheduleCursorAdapter(context, R.layout.scheduler_list_item_layout, cursor,columns, to);
        listView.setAdapter(adapter);

    }
	
	/**
	 * The new cursor is handed to the adapter before the old one is closed, so the adapter never
	 * holds a closed cursor. The field then points at the adapter's cursor, and action handlers
	 * move it by the positions stored in checkedItems.
	 */
	private void refreshCursor(){
		
		Cursor cur = queryCursor();
		adapter.changeCursor(cur);

		 if(cursor!=null)
			 cursor.close();
		 
		 cursor = cur;
	}

	/**
	 * With three entries checked the button reads the delete text followed by " 3".
	 */
	private void updateDeleteButton() {

		 
		String deleteStr = getString(R.string.TEXT_Delete);
		if (checkedItems.size() > 0){
			
			((ItemListActivity) activity).deleteButton.setText(deleteStr+" " + checkedItems.size());
		}
		else{
			((ItemListActivity) activity).deleteButton.setText(deleteStr);
		}
	}

	/**
	 * multiSelectMode is left as it is; callers that leave single-item mode clear it themselves.
	 */
	private void resetSelection(){

		deleteMode = false;
		selectAllMode = false;
		checkedItems.clear();
	}
	
	/**
	 * Both buttons reset the selection and the activity's action bar, so the list leaves
	 * select-all mode whichever answer is given.
	 */
	private void showDeleteAllDialog(Context context) {
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setTitle(R.string.TEXT_SCHEDULE_SMS);
		adb.setMessage(R.string.TEXT_DELETE_ALL_CONFIRM);
		adb.setIcon(android.R.drawable.ic_dialog_alert);
		adb.setNegativeButton(context.getString(R.string.TEXT_No),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						resetSelection();
						((ItemListActivity)activity).resetActions();
						
						refreshCursor();
					}
				});
		adb.setPositiveButton(context.getString(R.string.TEXT_Yes),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						if(database==null){
							database = new ProfileDb(ScheduleListFragment.this.context);
						}
						if (type.equals("history")) {
							database.deleteByStatus("Failed");
							database.deleteByStatus("Sent");
							AutoSmsUtil.logDebug("Delete Schedule History by status");
						} else {
							database.deleteByStatus("Pending");
							database.deleteByStatus("Pause");
							AutoSmsUtil.logDebug("Delete Schedule by status");
						}
						
						
						// After deleting by status, the whole table is counted without a filter;
						// only when no row of either list is left is database.reset called.
						Cursor dCur = database.query(null, null, null, null);

						if (dCur.getCount() <= 0) {

							database.reset();

						}

						if (dCur != null) {
							dCur.close();
						}
						
						
						refreshCursor();
						
						resetSelection();
						((ItemListActivity)activity).resetActions();
						
						// Only pending and paused entries feed the send alarms, so clearing the
						// history needs no reschedule.
						if(type.equals("schedule"))
							ScheduleSmsService.reschedule(ScheduleListFragment.this.context);

						
					}
				});

		adb.create().show();
	}

	 
	@Override
	public void onCopyClick(View view) {
		
		// keyAt(0) is the list position stored by the item click, so the cursor lands on the
		// tapped row and column 0 is passed on as its _id.
		cursor.moveToPosition(checkedItems.keyAt(0));
		
		Intent intent = new Intent(context, SchedulerAdd.class);
		intent.putExtra("_id", cursor.getString(0));
		intent.putExtra("Mode", "Copy");
		startActivity(intent);
		
		multiSelectMode = false;
		checkedItems.clear();
		
		((ItemListActivity) activity).resetActions();
	}

	/**
	 * deleteMode is checked first, so a delete selection is cleared before any single-item
	 * selection is considered.
	 */
	@Override
	public boolean handleBackPressed() {

		((ItemListActivity) activity).resetActions();
		// returns true when the back press was handled here

		if (deleteMode) {
			resetSelection();

		} else if (multiSelectMode) {
			multiSelectMode = false;
			checkedItems.clear();

		} else {
			return false;
		}
		refreshCursor();
		return true;
	}


	/**
	 * Expects arguments carrying "type"; with no arguments bundle, getString is called on null and
	 * throws.
	 */
	public String getListType() {
		Bundle args = getArguments();
		return args.getString("type");
	}

	@Override
	public void onEditClick(View view) {
		cursor.moveToPosition(checkedItems.keyAt(0));
		
		Intent intent = new Intent(context, SchedulerAdd.class);
		intent.putExtra("_id", cursor.getString(0));
		intent.putExtra("Mode", "Edit");
		
		startActivity(intent);
		
		multiSelectMode = false;

		checkedItems.clear();
		((ItemListActivity) activity).resetActions();

	}

	/**
	 * The single-item selection is dropped because its keys are positions, while delete mode keys
	 * entries by _id.
	 */
	@Override
	public void onSelectClick(View view) {
		multiSelectMode = false;
		checkedItems.clear();
		deleteMode = true;
		((ItemListActivity) activity).showDeleteActions();
		updateDeleteButton();
		refreshCursor();
	}

	@Override
	public void onSelectAllClick(View view) {
		
		selectAllMode = true;
		
		// moveToFirst is guarded by the count because the do-while reads the current row before
		// advancing; each row's _id is marked checked.
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			int idColumn = cursor.getColumnIndex("_id");
            do {

                checkedItems.put(cursor.getInt(idColumn), true);

            } while(cursor.moveToNext());
		}
		
		updateDeleteButton();
		refreshCursor();
		
	}

	@Override
	public void onDeleteClick(View view) {

        // Select-all goes through a confirmation dialog that deletes by status; otherwise each
        // entry marked true is deleted by _id at once, with no confirmation.
        if(selectAllMode){
            showDeleteAllDialog(getActivity());
        }
    	else {

            for (int i = 0; i < checkedItems.size(); i++) {
                if (checkedItems.valueAt(i)) {

                    int checkedItem = checkedItems.keyAt(i);

                    database.deleteById(Integer.toString(checkedItem));
                    AutoSmsUtil.logDebug("scheduleId" + checkedItem);

                }

            }
            refreshCursor();

            ((ItemListActivity) activity).resetActions();
            if (type.equals("schedule"))
                ScheduleSmsService.reschedule(context);
        }
		
		// Runs straight away, while the select-all dialog is still open; the dialog buttons reset
		// the selection again when pressed.
		resetSelection();
		
	}

	@Override
	public void onAddClick(View view) {

		startActivity(new Intent(view.getContext(), SchedulerAdd.class));
	}

	@Override
	public void onOptionsClick(View view) {

		startActivity(new Intent(context, ScheduleOptions.class));
	}

	@Override
	public void onPauseClick(View view) {

		// Toggles the tapped entry between Pending and Pause; any other status is left as is, but
		// the reschedule, requery and reset still run.
		cursor.moveToPosition(checkedItems.keyAt(0));
		
		if (database == null) {
			database = new ProfileDb(context);
		}
		
		/* Pause the scheduled msg */
		String status = cursor.getString(cursor.getColumnIndex("status"));
		if (status.equals("Pending")) {
			database.updateStatus(cursor.getLong(0), "Pause", 0);
			
		} else if (status.equals("Pause")) {
			database.updateStatus(cursor.getLong(0), "Pending", 0);
			
		}

		ScheduleSmsService.reschedule(context);
		

		refreshCursor();

		multiSelectMode = false; 
		checkedItems.clear();
		 
		((ItemListActivity) activity).resetActions();
		

		AutoSmsUtil.logDebug("OnActionButtonPauseClick");
	}

	@Override
	public void onResendClick(View view) {
		 
		// The position is read before checkedItems is cleared, since the clear would discard it.
		int checkedItem = checkedItems.keyAt(0);
		
		multiSelectMode = false;
		checkedItems.clear();
		
		refreshCursor();
		
		// The new entry is stamped with the current time, and sDate joins the locale's medium date
		// and time formats for display; columns 3 to 5 of the tapped row are copied into it as
		// Pending.
		Calendar cal = Calendar.getInstance();
		java.text.DateFormat dateformat = DateFormat.getMediumDateFormat(context);
		java.text.DateFormat timeformat = DateFormat.getTimeFormat(context);
		String sDate = dateformat.format(cal.getTime()) + " " + timeformat.format(cal.getTime());
		long id = 0;
		
		cursor.moveToPosition(checkedItem);
		database.saveSchedule(id, cal.getTimeInMillis(), sDate, cursor.getString(3), cursor.getString(4), cursor.getString(5), "Pending", 0, 0, 0);
		
		Intent timerIntent = new Intent(context, ScheduleSmsService.class);
		timerIntent.putExtra("AlarmUp", true);
		timerIntent.putExtra("Action", "update");

		// From Android O onward a background app must start services with startForegroundService.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			context.startService(timerIntent);
		} else {
			context.startForegroundService(timerIntent);
		}
		
		((ItemListActivity) activity).resetActions();
		

	}

    @Override
    public void onResume() {

        // The adapter is rebuilt on each resume because onPause closes both the cursor and the
        // database.
        setupAdapter();

        super.onResume();
    }

    @Override
    public void onPause() {
        // Exceptions from closing are ignored so that super.onPause is still reached.
        try{
            if(cursor!=null){
                cursor.close();
                cursor = null;
            }
        }catch (Exception ex){

        }
        try{
            if(database !=null){
                database .close();
                database = null;
            }
        }catch (Exception ex){

        }
        super.onPause();
    }

	@Override
	public void onDestroy() {
		
		// Repeats the onPause cleanup for cases where the cursor or database is still open at
		// destruction.
		try{
			if(cursor!=null){
				cursor.close();
				cursor = null;
			}
		}catch (Exception ex){
			
		}
		try{
			if(database !=null){
				database .close();
				database = null;
			}
		}catch (Exception ex){
			
		}

		super.onDestroy();
        
       
    }

	/**
	 * Column indexes are resolved once from the cursor given to the constructor and reused for the
	 * cursors swapped in by refreshCursor, which come from the same table query. If that cursor is
	 * null, every index stays 0.
	 */
	public class ScheduleCursorAdapter extends SimpleCursorAdapter {

		private final String[] recurrenceNames;

		private int reTimesColumn, statusColumn, failedColumn, timeColumn,
				msgColumn, recurrenceColumn, sendToColumn, idColumn;

		public ScheduleCursorAdapter(Context context, int layout, Cursor c,
									 String[] from, int[] to) {
			super(context, layout, c, from, to);

			this.recurrenceNames = getResources().getStringArray(
					R.array.msg_recurrence_array);

			if (c != null) {
				statusColumn = c.getColumnIndex("status");
				failedColumn = c.getColumnIndex("failed");
				timeColumn = c.getColumnIndex("time");
				msgColumn = c.getColumnIndex("msg");
				recurrenceColumn = c.getColumnIndex("recurrence");
				reTimesColumn = c.getColumnIndex("re_times");
				sendToColumn = c.getColumnIndex("send_to_disp");
				idColumn = c.getColumnIndex("_id");

			}

			// The shared selection array is created here on first use, so it survives later
			// rebuilds of the adapter.
			if (checkedItems ==null) {
				checkedItems = new SparseBooleanArray();

			}

		}

		@Override
		public void bindView(View view, Context ctx, Cursor cursor) {

			TextView tvStatus = (TextView) view.findViewById(R.id.tvStatus);
			TextView tvTime = (TextView) view.findViewById(R.id.textView1);
			TextView tvSendTo = (TextView) view.findViewById(R.id.textView2);
			TextView tvMsg = (TextView) view.findViewById(R.id.textView7);
			TextView tvRecurrence = (TextView) view
					.findViewById(R.id.tvRecurrent);
			CheckBox cb = (CheckBox)view.findViewById(R.id.checkbox1);
			RelativeLayout layout =  (RelativeLayout)view.findViewById(R.id.schedule_list_item);
			
			// Reset on each bind because list views are recycled; without it a highlighted
			// background would carry over to another row.
			layout.setBackgroundResource(AutoSmsUtil.listItemBackground);
			 
			if(multiSelectMode){
				// Looks up the cursor position, matching the position keys stored by the item
				// click.
				if(checkedItems.get(cursor.getPosition(),false)){
					layout.setBackgroundResource(R.color.Ics_Blue2);
					AutoSmsUtil.logDebug("set baground color");
				}
				
			    AutoSmsUtil.logDebug("lvSchedule pos"+listView.getCheckedItemPosition());
			}

			String status = cursor.getString(statusColumn);

			String statusText;
			// With a failed count of 2 the label is "2" followed by the failed text; a count of 0
			// shows only the failed text.
			if (status.equals("Failed")) {
				tvStatus.setTextColor(Color.RED);
				if (cursor.getInt(failedColumn) > 0) {
					statusText = cursor.getInt(failedColumn) + " " + getString(R.string.TEXT_FAILED);

				} else {
					statusText = getString(R.string.TEXT_FAILED);
				}
			} else if (status.equals("Pause")) {
				tvStatus.setTextColor(Color.RED);
				statusText = "Pause";
			} else {
				// Green covers sent and pending rows; pending ones show a countdown from
				// timeLeftText instead of a status word.
				tvStatus.setTextColor(Color.rgb(84, 180, 50));
				if (status.equals("Sent")) {
					statusText = getString(R.string.TEXT_SENT);
				} else {
					statusText = timeLeftText(context, cursor
							.getLong(timeColumn));
				}
			}
			tvStatus.setText(statusText);

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(cursor.getLong(timeColumn));
			// Pattern gives abbreviated weekday, full month name, two-digit day and year, then the
			// time in the device's time format.
			tvTime.setText(
					DateFormat.format("E, MMMM dd, yyyy ", cal.getTime())
							.toString()
							+ DateFormat.getTimeFormat(
									 activity.getApplicationContext()).format(
									cal.getTime()));
			tvSendTo.setText(cursor.getString(sendToColumn));
			tvMsg.setText(cursor.getString(msgColumn));

			int reTimes = cursor.getInt(reTimesColumn);
			int recurrence = cursor.getInt(recurrenceColumn);
			String reTimeLeft = "";

			// A recurrence of 0 adds no suffix. Otherwise reTimes 3 gives ", 3" plus the plural
			// times-left text, 1 gives the singular, and 0 gives the non-stop text.
			if (recurrence > 0) {
				if (reTimes != 0) {
					reTimeLeft = ", "
							+ reTimes
							+ ((reTimes > 1) ? " "
									+ getString(R.string.TEXT_TIMES_LEFT) : " "
									+ getString(R.string.TEXT_TIME_LEFT));
				} else {
					reTimeLeft = ", " + getString(R.string.TEXT_NON_STOP );
				}
			} else {
				reTimeLeft = "";
			}

			// The recurrence value indexes straight into the names array, so it must be below the
			// array's length.
			tvRecurrence
					.setText(recurrenceNames[cursor.getInt(recurrenceColumn)]
							+ reTimeLeft);
			
			if(deleteMode){
				cb.setVisibility(View.VISIBLE);
				cb.setOnClickListener(checkListener);
				// The tag carries the row's _id so checkListener can key checkedItems by id rather
				// than by position.
				cb.setTag(cursor.getInt(idColumn));
				cb.setChecked(checkedItems.get(cursor.getInt(idColumn), false));
				
			}else{
				cb.setVisibility(View.GONE);
			}
		}

		
		/**
		 * Unchecking removes the key instead of storing false, so checkedItems.size() counts only
		 * checked entries for the delete button label. Any manual change leaves select-all mode,
		 * so delete then works from the checked ids.
		 */
		private View.OnClickListener checkListener = new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				 
				CheckBox cb = (CheckBox) view;
                boolean isChecked = cb.isChecked();
                int checkedId = (Integer) view.getTag();
                 
                if(isChecked){
                	checkedItems.put(checkedId, isChecked);
                	
                }else{
                	checkedItems.delete(checkedId);
                
                }
                
                selectAllMode = false;
				updateDeleteButton();
			}
			
		};
		
	}


	/**
	 * Integer division truncates and every comparison is strict. 50 hours in the future is more
	 * than a day, giving 50/24 = 2 days; 90 minutes gives 1 with the singular hour text; exactly
	 * 24 hours falls to the hour branch as 24 hours. Anything up to 60000 ms ahead, or in the
	 * past, gives "0" with the singular minute text.
	 */
	public static String timeLeftText(Context context, long time) {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        long offset = time - System.currentTimeMillis();

        if(offset>24*60*60000){
            offset = offset / (24*60*60000);
            return offset +" "+((offset>1)?context.getString(R.string.TEXT_DAYS):context.getString(R.string.TEXT_DAY))+"...";
           
        }else if(offset>60*60000){
            offset = offset / (60*60000);
            return offset+" "+((offset>1)?context.getString(R.string.TEXT_HOURS):context.getString(R.string.TEXT_HOUR))+"...";
            		
        }else if(offset>60000){
            offset = offset / 60000;
            return  offset+" "+((offset>1)?context.getString(R.string.TEXT_MINS):context.getString(R.string.TEXT_MIN))+"...";
            		
        }else{
        	return "0 "+context.getString(R.string.TEXT_MIN)+"...";
        }


    }
}
