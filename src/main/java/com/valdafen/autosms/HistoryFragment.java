/*
 * Shows one history table, either sent or forwarded, in a list and adds a delete mode driven by
 * the host ItemListActivity's title and action bars. The "type" argument picks the table name,
 * which onCreateView writes into the static MyDatabase.HISTORY_TABLE_NAME before querying. Checked
 * rows are tracked in a SparseBooleanArray keyed by row _id and fed by checkbox clicks and
 * select-all. After each change refreshListView requeries and installs a new adapter so bindView
 * redraws the checkboxes. A delete either removes the checked rows one by one or, after
 * select-all, asks for confirmation and clears the whole table; saveHistory exports the table to a
 * text file.
 */
package com.valdafen.autosms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valdafen.autosms.autoreply.AutoReplyService;
import com.valdafen.autosms.main.ItemListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class HistoryFragment extends Fragment 	
								implements ItemListActivity.OnTitleButtonDeleteClickListener, 
											ItemListActivity.OnActionButtonSelectClickListener, 
											AdapterView.OnItemClickListener,
											ItemListActivity.OnActionButtonDeleteClickListener,
											ItemListActivity.OnBackKeyPressedListener,
											ItemListActivity.OnTitleButtonSortClickListener,
											View.OnClickListener
{
	
	/**
	 * Values for the "type" argument: 0 maps to the "history" table and 1 to "fwd_history" in
	 * onCreateView.
	 */
	public final static int SENT_HISTORY = 0;
	public final static int FWD_HISTORY = 1;
	
	private final String tag = "HistoryFragment";
	
	/**
	 * The type is stored in the arguments bundle, so it is still available when the fragment is
	 * recreated.
	 */
	public static HistoryFragment newInstance(int type, TitleTabsFragment titleTabs) {
		HistoryFragment fragment = new HistoryFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		fragment.setArguments(args);
		return fragment;
	}

	public int getShownIndex() 
	{
		// Falls back to 0, the sent history, when no "type" key was set.
		return getArguments().getInt("type", 0);
	}
	
	
	private LayoutAnimationController listLayoutAniController;
	private SharedPreferences sp;
	private String sHistoryTableName = null;
	private ListView lvHistory;
	/**
	 * Keys are row _id values, not list positions; the array is created in onCreateView, so the
	 * selection handlers depend on the view having been built.
	 */
	private SparseBooleanArray selection;
	private Activity mActivity;
	
	private MyDatabase mDB=null;
	private Cursor mCursor=null;
	/**
	 * Set only by select-all; any manual checkbox toggle clears it, which makes delete go row by
	 * row instead of through the delete-all dialog.
	 */
	private boolean bAllSelected=false;
	/**
	 * Read by bindView to decide whether each row shows its checkbox.
	 */
	private boolean bDeleteMode=false;

	/**
	 * The cursor is closed before the database, and each one is skipped when it was never created.
	 */
	private void closeDatabase()
	{
		if(mCursor != null)
			mCursor.close();
		if(mDB != null)
			mDB.close();
	}
	
	public void onDestroy()
	{
		super.onDestroy();
		Log.v(tag, "onDestroy");
		closeDatabase();
	}
	
	
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	
	public class HistoryCursorAdapter extends SimpleCursorAdapter
	{
		private Context ct;
		public HistoryCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
		{
			super(context, layout, c, from, to);
			this.ct = context;
		}
		
		private android.view.View.OnClickListener checkbox1OnClick = new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean isChecked = ((CheckBox) v).isChecked();
				// The tag holds the row _id set in bindView, so a toggle maps to the right row
				// even when list views are recycled.
				int key = (Integer)v.getTag();				
				if(isChecked)
					selection.put(key, isChecked);
				else
					selection.delete(key);

				bAllSelected = false;
				updateSelectionCount();
			}
		};
		
		public void bindView(View view, Context context, Cursor cursor)
		{
			TextView text1 = (TextView) view.findViewById(R.id.text1);
			TextView text2 = (TextView) view.findViewById(R.id.text2);
			
			CheckBox checkbox1 = (CheckBox) view.findViewById(R.id.checkBox1);
			
			int text1ColumnIndex=cursor.getColumnIndex("name");
			int text2ColumnIndex=cursor.getColumnIndex("detail");
			int idColumnIndex=cursor.getColumnIndex("_id");
			text1.setText(cursor.getString(text1ColumnIndex));
			{
				try
				{
					// The detail column may hold a numeric time that Util.getDateTimeString
					// formats; if parsing fails, the raw text is shown instead.
					long ltime = Long.parseLong(cursor.getString(text2ColumnIndex));
					text2.setText(Util.getDateTimeString(ct,
							ltime, false));
				}
				catch (Exception e)
				{
					text2.setText(cursor.getString(text2ColumnIndex));
				}
			}
			if(bDeleteMode)
			{				
				checkbox1.setVisibility(View.VISIBLE);
				checkbox1.setOnClickListener(this.checkbox1OnClick);
				// Tag, listener and checked state are reset on every bind because a recycled row
				// view may have shown a different record.
				checkbox1.setTag(cursor.getInt(idColumnIndex));
				checkbox1.setChecked(selection.get(cursor.getInt(idColumnIndex), false));
			}
			else
			{
				checkbox1.setVisibility(View.GONE);
			}
		}
	}
	
	


	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.v(tag,"onCreateView");
		
		Context ct = getActivity().getBaseContext();
		mActivity = getActivity();
		
		sp = PreferenceManager.getDefaultSharedPreferences(ct);
		Util.onActivityCreateSetTheme(getActivity());
		Util.setLocale(ct);
		
		View view = inflater.inflate(R.layout.history_layout, null);
		
		// Any other type leaves the table name null.
		switch (getShownIndex()) {
		case 0:
			sHistoryTableName = "history";
			break;
		case 1:
			sHistoryTableName = "fwd_history";
			break;
		default:
			break;
		}		
		mDB= new MyDatabase(ct);
		// The static table name is set before queryAllHistory runs, so the query below uses this
		// fragment's table.
		MyDatabase.HISTORY_TABLE_NAME = sHistoryTableName;
		mCursor = mDB.queryAllHistory();
		listLayoutAniController = Ani.getListLayoutAniController();
				
		// The current row count is only an initial capacity for the selection map.
		selection = new SparseBooleanArray (mCursor.getCount());
		ListAdapter adapter = new HistoryCursorAdapter(ct, 
				R.layout.history_item_layout, 
				mCursor,
				new String[]{"name", "detail"},
				new int[]{R.id.text1, R.id.text2});
		lvHistory = (ListView) view.findViewById(R.id.listView1);
		lvHistory.setAdapter(adapter);
		lvHistory.setLayoutAnimation(listLayoutAniController);
		lvHistory.setOnItemClickListener(this);
		// its delete-all dialog goes back to the main screen's title bar, which only the main screen has
		if (mActivity instanceof ItemListActivity)
			view.findViewById(R.id.btClearAll).setOnClickListener(this);
		else
			view.findViewById(R.id.btClearAll).setVisibility(View.GONE);
		
		return view;
	}	
	
	
	
	
	/**
	 * Writes a header and then one "time<TAB>name" line per row to history_log.txt under
	 * data/autosms on external storage, replacing earlier content. An empty table still creates
	 * the file but only shows the no-data toast. Any exception leads to the error toast.
	 */
	public void saveHistory(final Context ct)
	{
		final String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
		final String filePath = dir + "/data/autosms/";
	    String fName = "history_log.txt";
	    // Writing to sd card
	    try
	    {
	    	File folder = new File(filePath);
	    	folder.mkdirs();
	    	File wordFile = new File(folder, fName);
	    	wordFile.createNewFile();
	    	FileOutputStream fileStream = new FileOutputStream (wordFile);
	    	OutputStreamWriter osw = new OutputStreamWriter(fileStream);
	    	// A separate database instance is opened on the given context and closed at the end;
	    	// it shadows the field of the same name.
	    	MyDatabase mDB = new MyDatabase(ct);
			Cursor c = mDB.queryAllHistory();
			if(c.getCount() > 0)
			{
				c.moveToFirst();
				String Header = ct.getString(R.string.TEXT_AUTO_SMS_HISTORY_LOG);
	    		osw.write(Header);
	    		do
	    		{
	    			StringBuilder buf = new StringBuilder();
	    			try
					{
						long ltime = Long.parseLong(c.getString(c.getColumnIndex("detail")));
						buf.append(Util.getDateTimeString(ct,
								ltime, false));
					}
					catch (Exception e)
					{
						buf.append(c.getString(c.getColumnIndex("detail")));
					}
					buf.append("\t");
					buf.append(c.getString(c.getColumnIndex("name")));
					buf.append("\n");
					osw.write(buf.toString());
		    	}while(c.moveToNext());
				osw.flush();
				Toast.makeText(ct, ct.getString(R.string.TEXT_HISTORY_LOG_HAS_BEEN_SAVED_TO) + filePath, Toast.LENGTH_LONG).show() ;
			}
			else
			{
				Toast.makeText(ct, ct.getString(R.string.TEXT_NO_HISTORY_DATA_TO_SAVE), Toast.LENGTH_LONG).show() ;
			}			
			
	    	osw.close();
	    	fileStream.close();
	    	if(c != null)
	    		c.close();
	    	mDB.close();	    
	    } 
	    catch (Exception e1) 
	    {
	    	Toast.makeText(ct, ct.getString(R.string.TEXT_ERROR_FILE_CANNOT_BE_CREATED), Toast.LENGTH_LONG).show() ;	    	
	    }
	}

	private void deleteHistory()
	{
		AlertDialog.Builder alb= new AlertDialog.Builder(getActivity());
		alb.setTitle(R.string.TEXT_HISTORY_LOG);
		alb.setMessage(R.string.TEXT_DELETE_ALL_CONFIRM);
		alb.setIcon(android.R.drawable.ic_dialog_alert);
		// Declining leaves the data untouched and only leaves delete mode and restores the main
		// title bar.
		alb.setNegativeButton(R.string.TEXT_No, new DialogInterface.OnClickListener() {					
			@Override
			public void onClick(DialogInterface dialog, int which) {			
				exitDeleteMode();
				((ItemListActivity)mActivity).showMainTitleBar();
				refreshListView();
			}
		});						
		alb.setPositiveButton(R.string.TEXT_Yes, new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mDB.deleteAllHistory();
				exitDeleteMode();				
				refreshListView();
				((ItemListActivity)mActivity).showMainTitleBar();
				// After a delete-all, the stored sent counter is reset to 0 and the notification
				// updated, but only when the preference keys Autoreply_7 and Autoreply_9 are both
				// true.
				boolean bBgServiceRunning = sp.getBoolean("Autoreply_7", false);
				boolean bSentNoti = sp.getBoolean("Autoreply_9", false);
				if(bBgServiceRunning && bSentNoti)
				{
					sp.edit().putInt(getString(R.string.PKEY_SECT_CNT), 0).commit();
					AutoReplyService.notifyMessageSentCount(getActivity().getApplicationContext(), false, 0);
				}
			}
		});			
		
		alb.create().show();
	}
	
	private void refreshListView()
	{
		// The old cursor is closed before requerying, and a new adapter makes every row rebind
		// with the current bDeleteMode and selection.
		mCursor.close();
		mCursor = mDB.queryAllHistory();
		ListAdapter adapter = new HistoryCursorAdapter(getActivity().getBaseContext(), 
				R.layout.history_item_layout, 
				mCursor,
				new String[]{"name", "detail"},
				new int[]{R.id.text1, R.id.text2});
		lvHistory.setAdapter(adapter);		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
		// The click's id is the adapter's row id, taken from the cursor's _id column, so it
		// matches the keys stored by the checkbox listener.
		CheckBox checkbox1 = (CheckBox) v.findViewById(R.id.checkBox1);		
		if (checkbox1.isChecked())
			selection.put((int) id, true);
		else
			selection.delete((int) id);
	}


	@Override
	public void onTitleButtonDeleteClick(View v) {
		// Entering delete mode needs a refresh so that bindView shows the checkboxes.
		bDeleteMode=true;
		((ItemListActivity)mActivity).showDeleteActionBar();
		updateSelectionCount();
		refreshListView();
	}

	private void updateSelectionCount()
	{
		String tmp = getString(R.string.TEXT_Delete);
		// With three rows checked the button reads the delete label followed by " 3"; with none it
		// shows the bare label.
		if(selection.size() > 0)
		{			
			((ItemListActivity)mActivity).btActionButton2.setText(tmp+" "+selection.size());
		}
		else
			((ItemListActivity)mActivity).btActionButton2.setText(tmp);
	}
	
	private void exitDeleteMode()
	{
		bDeleteMode = false;
		bAllSelected = false;
		selection.clear();		
	}
	
	@Override
	public boolean onBackKeyPressed() {
		// The back key is consumed only in delete mode; otherwise false lets the activity handle
		// it.
		if(bDeleteMode)
		{			
			exitDeleteMode();
			refreshListView();
			((ItemListActivity)mActivity).showMainTitleBar();
			return true;
		}		
		return false;
	}
	
	@Override
	public void onActionButtonSelectClick(View v) {
		bAllSelected=true;
		// A fresh query marks every row _id as checked, independent of the cursor the list shows.
		Cursor c = mDB.queryAllHistory();
		if(c.getCount() > 0)
		{
			c.moveToFirst();
			int idx = c.getColumnIndex("_id");
			do
			{
				selection.put(c.getInt(idx), true);
			}
			while(c.moveToNext());
		}
		c.close();
		updateSelectionCount();
		refreshListView();
	}

	@Override
	public void onActionButtonDeleteClick(View v) {
		if(!bAllSelected)
		{
			// Only entries whose value is true are deleted, then the whole selection is cleared by
			// exitDeleteMode.
			for(int i=0;i<selection.size();i++)
			{
				if(selection.valueAt(i))
				{
					int rowId = selection.keyAt(i);
					mDB.deleteHistory(rowId);
				}
				
			}
			((ItemListActivity)mActivity).showMainTitleBar();
			exitDeleteMode();
			refreshListView();
		}
		else
		{
			// After select-all, deletion goes through the confirmation dialog, which clears the
			// whole table instead of deleting row by row.
			deleteHistory();
		}		
	}


	@Override
	public void onTitleButtonSortClick(View v) {
		// The title bar's sort button triggers the file export here.
		saveHistory(getActivity().getBaseContext());
	}
	

	@Override
	public void onClick(View v) {
		// Only the clear-all button is registered with this listener, and only when the host is
		// ItemListActivity.
		deleteHistory();
	}
}
