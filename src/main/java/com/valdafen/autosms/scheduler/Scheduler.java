/*
 * Lists scheduled SMS rows from MyDatabase and lets the user act on them, with the tab name passed
 * in the launching intent choosing the rows. The "schedule" tab shows Pending rows, oldest time
 * first; any other tab shows Failed and Sent rows, newest first. The Cursor and database fields
 * are shared state: refreshListView opens them on every resume, onPause and onDestroy close them
 * and null them, and each handler recreates the database if it is null. Tapping a row opens one
 * shared QuickAction popup whose tag carries the row position, so its handler reads that row from
 * the current cursor. The nested adapter formats each row's status, date, recipient, message and
 * recurrence.
 */
package com.valdafen.autosms.scheduler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.valdafen.autosms.Ani;
import com.valdafen.autosms.MyDatabase;
import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;

import java.util.Calendar;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class Scheduler extends Activity
{
    /**
     * Only the schedule and history values are tested below; any other value, birthday included,
     * gets the history query but keeps both buttons.
     */
    public static final String TAB_NAME_HISTORY = "history";
    public static final String TAB_NAME_SCHEDULE = "schedule";
    public static final String TAB_NAME_BIRTHDAY = "birthday";
    
    /**
     * Intent extra key; when there are no extras or the key is absent, the tab falls back to
     * history.
     */
    public static final String TAB_NAME = "TabName";
    /**
     * The activity itself, kept as the Context for intents and for the adapter's time formatting.
     */
    private Context ct;
    private ListView lvSchedule;
    private MyDatabase myDB = null;
    /**
     * Backs the list and is read by position in the popup handlers, so it must be the cursor the
     * adapter shows; it is replaced on each refresh and closed on pause and destroy.
     */
    private Cursor csListView = null;
    private TextView tvInfo;
    private String tabName = "";
    /**
     * One popup serves every row; the tapped position is stored in its tag before it is shown.
     */
    private QuickAction mQuickAction;
    private LayoutAnimationController listLayoutAniController;
    
    
	/**
	 * Action ids handed back to the popup listener as actionId to pick the case.
	 */
	private static final int ID_SEND_NOW	= 1;
	private static final int ID_EDIT 		= 2;
	private static final int ID_COPY		= 3;
	private static final int ID_DELETE		= 4;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Util.onActivityCreateSetTheme(this);
        Util.setLocale(getBaseContext());
        setContentView(R.layout.scheduler_list_layout);
        ct = this;

        Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            tabName = extras.getString(TAB_NAME, TAB_NAME_HISTORY);
        }
        else
        {
            tabName = TAB_NAME_HISTORY;
        }

        myDB = new MyDatabase(this);

        Button	btAdd = (Button) findViewById(R.id.btAdd);
        		btAdd.setOnClickListener(btAddOnClickListener);
        Button	btDelete = (Button) findViewById(R.id.btDelete);
        		btDelete.setOnClickListener(btDeleteOnClickListener);
        
        tvInfo = (TextView) findViewById(R.id.tvInfo);
        tvInfo.setText(R.string.TEXT_SCHEDULE_ADD_NEW_INFO);
        tvInfo.setVisibility(View.INVISIBLE);

        if (myDB == null)
        {
            myDB = new MyDatabase(this);
        }

        if (csListView != null)
        {
            csListView.close();
        }

        // Schedule hides the delete-all button and history hides the add button, so each tab
        // offers only the action that suits its rows.
        if (TAB_NAME_SCHEDULE.equals(tabName))
        {
            btDelete.setVisibility(View.GONE);
        }
        else if (TAB_NAME_HISTORY.equals(tabName))
        {
            btAdd.setVisibility(View.GONE);
        }

        lvSchedule = (ListView) findViewById(R.id.lvScheduler);
        lvSchedule.setOnItemClickListener(lvScheduleOnItemClickListener);
        listLayoutAniController = Ani.getListLayoutAniController();

    	ActionItem itemSendNow	= new ActionItem(ID_SEND_NOW, getString(R.string.MTIT_SEND_NOW), getResources().getDrawable(android.R.drawable.ic_menu_send));
		ActionItem itemEdit 	= new ActionItem(ID_EDIT, getString(R.string.MTIT_EDIT), getResources().getDrawable(android.R.drawable.ic_menu_edit));
		ActionItem itemCopy 	= new ActionItem(ID_COPY, getString(R.string.MTIT_COPY), getResources().getDrawable(android.R.drawable.ic_menu_add));
		ActionItem itemDelete 	= new ActionItem(ID_DELETE, getString(R.string.MTIT_DELETE), getResources().getDrawable(android.R.drawable.ic_menu_delete));
		
		// The popup is built once here and reused for every tap.
		mQuickAction = new QuickAction(this);
		mQuickAction.addActionItem(itemSendNow);
		mQuickAction.addActionItem(itemEdit);
		mQuickAction.addActionItem(itemCopy);
		mQuickAction.addActionItem(itemDelete);
		mQuickAction.setOnActionItemClickListener(mQuickActionOnActionItemClickListener);
	}

    private QuickAction.OnActionItemClickListener mQuickActionOnActionItemClickListener = new QuickAction.OnActionItemClickListener(){

		@Override
		public void onItemClick(QuickAction source, int pos, int actionId) {
			// Unboxes the Integer position set by the list click listener; the cursor is moved to
			// it before any column is read.
			int iPosition = (Integer)source.getTag();
			switch (actionId) {
			case ID_SEND_NOW:
			{
				// queue a copy of the selected message as pending for the current time
				csListView.moveToPosition(iPosition);
				// The current time is stored twice, as epoch millis for sorting and alarms and as
				// a medium date plus a space plus a locale time for display.
				Calendar calCurrent = Calendar.getInstance();
				String strDateTime =   DateFormat.getMediumDateFormat(getApplicationContext()).format(calCurrent.getTime());
				strDateTime = strDateTime + " " + DateFormat.getTimeFormat(getApplicationContext()).format(calCurrent.getTime());

				// Columns 3, 4 and 5 of the tapped row are copied into a new row marked Pending,
				// so the copy shows up on the schedule tab, not the original.
				myDB.insertScheduler(0, calCurrent.getTimeInMillis() , strDateTime, 
						csListView.getString(3),
						csListView.getString(4),
						csListView.getString(5),
						"Pending",
						0 , 0, 0);

				// The service is started with AlarmUp and Action "update" extras after the insert
				// so it sees the new Pending row.
				Intent i = new Intent(ct, ScheduleSmsService.class);
				i.putExtra("AlarmUp", true);
				i.putExtra("Action", "update");
				startService(i);
				break;
			}
			case ID_EDIT:
			{
				csListView.moveToPosition(iPosition);
				Intent intent = new Intent(ct, SchedulerAdd.class);
				// Column 0 is the row id; SchedulerAdd gets it with Mode "Edit" here and with Mode
				// "Copy" in the next case, the same id in both.
				intent.putExtra("_id", csListView.getString(0));
				intent.putExtra("Mode", "Edit");
				startActivity(intent);
				break;
			}
			case ID_COPY:
			{
				csListView.moveToPosition(iPosition);
				Intent intent = new Intent(ct, SchedulerAdd.class);
				intent.putExtra("_id", csListView.getString(0));
				intent.putExtra("Mode", "Copy");
				startActivity(intent);
				break;
			}
			case ID_DELETE:
			{
				csListView.moveToPosition(iPosition);
				// The database may have been closed and nulled by onPause, so it is reopened
				// before deleting.
				if (myDB == null)
	            {
	                myDB = new MyDatabase(Scheduler.this);
	            }

	            myDB.deleteScheduler(csListView.getString(0));
	            // Only deletions on the schedule tab touch Pending rows, so only then is the
	            // schedule alarm set again.
	            if (tabName.equals(TAB_NAME_SCHEDULE))
	            {
	                ScheduleSmsService.setScheduleAlarm(getApplicationContext());
	            }
	            // Re-querying after the delete keeps popup positions matched to the rows on
	            // screen.
	            refreshListView();
				break;
			}
			default:
				break;
			}
		}
	};
    
    private AdapterView.OnItemClickListener lvScheduleOnItemClickListener = new AdapterView.OnItemClickListener()
    {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			// The position goes into the popup tag because the action callback gets only the popup
			// and the action id.
			mQuickAction.setTag(pos);
			mQuickAction.show(view);
			
		}
    };
    
    private View.OnClickListener btAddOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent i = new Intent(v.getContext(), SchedulerAdd.class);
            startActivity(i);
        }
    };

    private View.OnClickListener btDeleteOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            deleteConfirmation(v.getContext());
        }
    };

    /**
     * Asks for confirmation, then deletes every row of the current tab's kind; both the delete
     * button and the options menu item call it.
     */
    private void deleteConfirmation(Context context)
    {
        AlertDialog.Builder alb = new AlertDialog.Builder(context);
        alb.setTitle(R.string.TEXT_SCHEDULE_SMS);
        alb.setMessage(R.string.TEXT_DELETE_ALL_CONFIRM);
        alb.setIcon(android.R.drawable.ic_dialog_alert);
        alb.setNegativeButton("No", null);
        alb.setPositiveButton("Yes", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (myDB == null)
                {
                    myDB = new MyDatabase(getApplicationContext());
                }
                Cursor c;
                // History deletes Failed and Sent rows; every other tab deletes Pending rows.
                if( tabName.equals(TAB_NAME_HISTORY)){
                    String selection = "status = ? OR status = ?";
                    String[] selectionArgs = new String[]{"Failed", "Sent"};
                    c = myDB.queryScheduler(selection, selectionArgs, null, "time");
                }else {
                    String selection = "status = ?";
                    String[] selectionArgs = new String[]{"Pending"};
                    c = myDB.queryScheduler(selection, selectionArgs, null, "time");
                }
                // Rows are deleted one at a time by their _id column while walking the cursor from
                // first to last.
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    do{
                        myDB.deleteScheduler(c.getString(c.getColumnIndex("_id")));
                    } while(c.moveToNext());
                }
                if (c != null)
                {
                    c.close();
                }
                // A second unfiltered query checks whether any row of any status is left;
                // deleteSchedulerSequence is called only when the table is empty.
                c = myDB.queryScheduler(null, null, null, null);
                if(c.getCount() <= 0){
                    myDB.deleteSchedulerSequence();
                }
                if (c != null)
                {
                    c.close();
                }
                // The list is refreshed first, then the alarm is reset for the schedule tab, since
                // Pending rows were removed.
                refreshListView();
                
                if (tabName.equals(TAB_NAME_SCHEDULE))
                {
                    ScheduleSmsService.setScheduleAlarm(getApplicationContext());
                }
            }
        });
        alb.create().show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The switch has no cases, so every key falls through to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch (keyCode)
            {
            }
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    public void onPause()
    {
        // Cursor and database are closed in separate try blocks so a failure closing the cursor
        // still lets the database close; nulling them makes the next refresh reopen both.
        try
        {
            if (csListView != null)
            {
                csListView.close();
                csListView = null;
            }
        }
        catch (Exception e)
        {
        }

        try
        {
            if (myDB != null)
            {
                myDB.close();
                myDB = null;
            }
        }
        catch (Exception e)
        {
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // Runs on every resume, so rows added or changed in SchedulerAdd appear and the resources
        // closed in onPause are reopened.
        refreshListView();
        super.onResume();
    }

    private void refreshListView()
    {
        if (myDB == null)
        {
            myDB = new MyDatabase(this);
        }

        // The old cursor is closed before the field is replaced; the new adapter gets the new
        // cursor.
        if (csListView != null)
        {
            csListView.close();
        }

        if (TAB_NAME_SCHEDULE.equals(tabName))
        {
            String selection = "status = ?";
            String[] selectionArgs = new String[]{"Pending"};
            csListView = myDB.queryScheduler(selection, selectionArgs, null, "time");

            // The add-new hint is shown only for an empty schedule list; on other tabs it stays
            // invisible as set in onCreate.
            if (csListView != null && csListView.getCount() > 0)
            {
                tvInfo.setVisibility(View.INVISIBLE);
            }
            else
            {
                tvInfo.setVisibility(View.VISIBLE);
            }

        }
        else
        {
            String selection = "status = ? OR status = ?";
            String[] selectionArgs = new String[]{"Failed", "Sent"};
            // History is sorted by time descending so the latest sent or failed message is at the
            // top.
            csListView = myDB.queryScheduler(selection, selectionArgs, null, "time DESC");
        }

        // The five columns pair with the five view ids by position; bindView below sets all five
        // views itself.
        String[] from = new String[]{"status", "time_disp", "send_to_disp", "msg",
                "recurrence"};
        int[] to = new int[]{R.id.tvStatus, R.id.textView1, R.id.textView2, R.id.textView3, R.id.tvRecurrent};

        ScheduleCursorAdapter
                adp = new ScheduleCursorAdapter(this, R.layout.scheduler_list_item_layout, csListView, from, to);

        lvSchedule.setAdapter(adp);
        // The layout animation is set again with each new adapter so the list animates on every
        // refresh.
        lvSchedule.setLayoutAnimation(listLayoutAniController);
    }

    @Override
    public void onDestroy()
    {
        // Same two-step release as onPause, each close guarded on its own.
        try
        {
            if (csListView != null)
            {
                csListView.close();
                csListView = null;
            }
        }
        catch (Exception e)
        {
        }

        try
        {
            if (myDB != null)
            {
                myDB.close();
                myDB = null;
            }
        }
        catch (Exception e)
        {
        }
        super.onDestroy();
    }

    /**
     * Converts the gap from now to lTime into the largest whole unit by integer division. For a
     * gap of 9,000,000 ms, it is not above one day but is above one hour, so 9,000,000 / 3,600,000
     * = 2 and the result is "2 " plus the plural hours text plus "...". Exactly 86,400,000 ms is
     * not greater than a day, so it reads as 24 hours. A past time or a gap under a minute gives
     * "0" plus the singular minute text.
     */
    public static String getTimeLeft(Context context, long lTime)
    {
        String ret;
        Calendar scheduleTime = Calendar.getInstance();

        scheduleTime.setTimeInMillis(lTime);

        long curTime = System.currentTimeMillis();

        long diff = lTime - curTime;
        long oneDay = 24 * 60 * 60 * 1000;
        long oneHour = 60 * 60 * 1000;
        long oneMin = 60 * 1000;

        if (diff > oneDay)
        {
            diff = diff / oneDay;
            ret = diff + " " + ((diff > 1) ? context.getString(R.string.TEXT_DAYS) : context.getString(R.string.TEXT_DAY));
        }
        else if (diff > oneHour)
        {
            diff = diff / oneHour;
            ret = diff + " " + ((diff > 1) ? context.getString(R.string.TEXT_HOURS) : context.getString(R.string.TEXT_HOUR));
        }
        else if (diff > oneMin)
        {
            diff = diff / oneMin;
            ret = diff + " " + ((diff > 1) ? context.getString(R.string.TEXT_MINS) : context.getString(R.string.TEXT_MIN));
        }
        else
        {
            ret = 0 + " " + context.getString(R.string.TEXT_MIN);
        }
        ret += "...";
        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Only the schedule tab inflates the menu; returning true still shows an empty menu on
        // other tabs.
        if (this.tabName.equals(TAB_NAME_SCHEDULE))
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.scheduler_option_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Delete all from the menu uses the same confirmation and tab-based filter as the
            // delete button.
            case R.id.itemDeleteAll:
                deleteConfirmation(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Column indexes are looked up once in the constructor from the first cursor and reused for
     * every row in bindView; a missing column gives -1 from getColumnIndex.
     */
    public class ScheduleCursorAdapter extends SimpleCursorAdapter
    {
        /**
         * Recurrence labels indexed directly by the recurrence column value, so each stored value
         * must fall inside this array.
         */
        private final String[] strRecurrenceArray = getResources().getStringArray(R.array.msg_recurrence_array);
        private int col_idx_status;
        private int col_idx_failed_count;
        private int col_idx_time;
        private int col_idx_msg;
        private int col_idx_recurrence;
        private int col_idx_recur_time;
        private int col_idx_send_disp;

        public ScheduleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
        {
            super(context, layout, c, from, to);
            col_idx_status = c.getColumnIndex("status");
            col_idx_failed_count = c.getColumnIndex("failed");
            col_idx_time = c.getColumnIndex("time");
            col_idx_msg = c.getColumnIndex("msg");
            col_idx_recurrence = c.getColumnIndex("recurrence");
            col_idx_recur_time = c.getColumnIndex("re_times");
            col_idx_send_disp = c.getColumnIndex("send_to_disp");
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            TextView tvStatus, tvDateTime, tvTo, tvMsg, tvRecurrence;

            tvStatus = (TextView) view.findViewById(R.id.tvStatus);
            tvDateTime = (TextView) view.findViewById(R.id.textView1);
            tvTo = (TextView) view.findViewById(R.id.textView2);
            tvMsg = (TextView) view.findViewById(R.id.textView3);
            tvRecurrence = (TextView) view.findViewById(R.id.tvRecurrent);

            String status = cursor.getString(col_idx_status);
            // Failed rows are red, prefixed with the failure count when it is positive: failed = 3
            // gives "3 " plus the failed text, and 0 gives the failed text alone.
            if (status.equals("Failed"))
            {
                tvStatus.setTextColor(Color.RED);
                if( cursor.getInt(col_idx_failed_count) > 0)
                {
                    tvStatus.setText(cursor.getInt(col_idx_failed_count) + " " + getString(R.string.TEXT_FAILED));
                }
                else
                {
                    tvStatus.setText(getString(R.string.TEXT_FAILED));
                }
            }
            else
            {
                // Every non-failed row is green: Sent rows show the sent text, and any other
                // status shows the time left until its scheduled time.
                tvStatus.setTextColor(Color.rgb(84, 180, 50));
                if( status.equals("Sent"))
                {
                    tvStatus.setText(getString(R.string.TEXT_SENT));
                }
                else
                {
                    tvStatus.setText(Scheduler.getTimeLeft(ct, cursor.getLong(col_idx_time)));
                }
            }

            // format date time to string
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(cursor.getLong(col_idx_time));

            // Fixed pattern for weekday, month name, day and year, followed by the locale's time
            // format.
            String sDate = DateFormat.format("E, MMMM dd, yyyy ", cal.getTime()).toString();
            sDate += DateFormat.getTimeFormat(ct).format(cal.getTime());

            tvDateTime.setText(sDate);
            tvTo.setText(cursor.getString(col_idx_send_disp));
            tvMsg.setText(cursor.getString(col_idx_msg));

            int iRecur_times = cursor.getInt(col_idx_recur_time);
            int iRecurrence = cursor.getInt(col_idx_recurrence);
            String sRecur_times = "";
            // The suffix applies only when recurrence is above 0. With re_times 3 it is ", 3" plus
            // the plural times-left text; 0 gives the non-stop text; 1 or any negative value takes
            // the singular branch.
            if( iRecurrence > 0)
            {            
                if( iRecur_times != 0)
                {
                    if( iRecur_times > 1)
                    {
                        sRecur_times = ", " + iRecur_times + " " + getString(R.string.TEXT_TIMES_LEFT);
                    }
                    else
                    {
                        sRecur_times = ", " + iRecur_times + " " + getString(R.string.TEXT_TIME_LEFT);
                    }
                }
                else
                {
                    sRecur_times = ", " + getString(R.string.TEXT_NON_STOP);
                }
            }
            // The label is always shown, including index 0 with no suffix when recurrence is 0.
            tvRecurrence.setText((strRecurrenceArray[cursor.getInt(col_idx_recurrence)]) + sRecur_times);

        }
    }
}
