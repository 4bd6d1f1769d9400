/*
 * Lists the saved SMS message templates from MyDatabase, sorted without regard to case, and lets
 * the user add, edit, pick or bulk-delete them. The host ItemListActivity forwards title-bar and
 * action-bar button clicks and the back key to this fragment. Those callbacks change the
 * delete-mode flags and then call refreshListView, which requeries and installs a fresh adapter.
 * The inner adapter reads the shared selection map and the delete flag to decide, for each row,
 * whether a tap opens the editor, returns the text in pick mode, or toggles a checkbox. The first
 * adapter creates the selection map, so refreshListView must run, as onResume does, before any
 * callback that uses it.
 */
package com.valdafen.autosms.template.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdafen.autosms.Ani;
import com.valdafen.autosms.MyDatabase;
import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;
import com.valdafen.autosms.main.ItemListActivity;

public class MessageTemplateFragment extends Fragment implements
		ItemListActivity.OnTitleButtonActClickListener,ItemListActivity.OnTitleButtonDeleteClickListener,ItemListActivity.OnActionButtonSelectClickListener,ItemListActivity.OnActionButtonDeleteClickListener,ItemListActivity.OnBackKeyPressedListener  {
	private MyDatabase myDB = null;
	private ListView lvMsgTemplate = null;
	private Context ct;
	/**
	 * Cursor behind the current adapter; it is closed and replaced on every refresh and closed
	 * again in onDestroy.
	 */
	Cursor csListView = null;
	private LayoutAnimationController listLayoutAniController;
	boolean bPickMsg = false;
	/**
	 * Read from the ACTIVITY_MODE argument. PICK_MODE makes a tapped row return its text to the
	 * caller; any other value, including 0 when there are no arguments, opens the edit dialog.
	 */
	int actionMode = 0;
	public static final int PICK_MODE=1;
	public static final int EDIT_MODE=2;
	/**
	 * Chooses insert or update when the dialog's OK is pressed. The add button sets it true; a row
	 * tap sets it false together with msg_id.
	 */
	private boolean bNewMsg = true;
	public static final String ACTIVITY_MODE ="Pick";
	private long msg_id;
	EditText etMessage;
	TextView tvMsgSize;
	/**
	 * Maps template _id to checked. Unchecked rows are removed rather than stored as false, so
	 * size() equals the number of ticked rows.
	 */
	private SparseBooleanArray selection = null;
	private Activity    mActivity;
	/**
	 * When true, delete removes every template with one call instead of walking selection; any
	 * single checkbox click clears it.
	 */
	private boolean bAllSelected = false;
	private boolean bDeleteMode = false;

	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ct = getActivity().getBaseContext();
		mActivity = getActivity();
    	PreferenceManager.getDefaultSharedPreferences(ct);


    	myDB = new MyDatabase(ct);
    	
    	Util.onActivityCreateSetTheme(mActivity);		
		Util.setLocale(ct);
		View v = inflater.inflate(R.layout.msg_template_layout,null);
		
		this.lvMsgTemplate = (ListView)v.findViewById(R.id.lvMsgTemplate);
		ItemListActivity.joinLayoutButtons(this, v, R.id.btAdd, 0);
		
	
		Bundle extras=getArguments();
		if (extras != null) {
           actionMode = extras.getInt(ACTIVITY_MODE);
        }

    	
    	listLayoutAniController=Ani.getListLayoutAniController();
		

		// The list is not filled here; onResume fills it through refreshListView.
		return v;
	}
	private void showInputMsgDlg(Context context){
		// Opens nothing until the list has been loaded at least once.
		if(this.csListView!=null){
		    View view = View.inflate(context, R.layout.msg_template_dialog_layout, null);
		    
		    this.etMessage = (EditText)view.findViewById(R.id.etMyCustPrefText);
		    if(bNewMsg){
		    	etMessage.setText("");		    	
		    }else{
		    	// Edit mode preloads the stored text for msg_id.
		    	etMessage.setText(myDB.getMessageTemplate(msg_id));
		    }
		    
		    tvMsgSize = (TextView)view.findViewById(R.id.tvMsgSize);
		    tvMsgSize.setVisibility(View.VISIBLE);
		    tvMsgSize.setText("");
		    this.etMessage.addTextChangedListener(new TextWatcher(
		    ) {
		        @Override
		        public void afterTextChanged(Editable s) {

		        	// calculateLength returns the number of SMS parts at index 0 and the code
		        	// units left in the current part at index 2. For example, ten plain 7-bit
		        	// characters show "(150/1)".
		        	int[] sizeLen = SmsMessage.calculateLength(s.toString(), false);
		        
		        	// Empty text shows no counter at all.
		        	if ( s.length() > 0)  {
		        		tvMsgSize.setText("(" + sizeLen[2] + "/" + sizeLen[0] + ")");
		        	}else{
		        		tvMsgSize.setText("");
		        	}
		        }
		        @Override
		        public void beforeTextChanged(CharSequence s, int start,
		                int count, int after) {
		        
		        }
		        @Override
		        public void onTextChanged(CharSequence s, int start,
		                int before, int count) {
		 
		        }
		   });
			
			AlertDialog.Builder alb = new AlertDialog.Builder(context);
			
			if(bNewMsg){
				alb.setTitle(R.string.TEXT_TMP_NEW_TEMPLATE);
			}else{
				alb.setTitle(R.string.TEXT_TMP_EDIT_TEMPLATE);
			}
			alb.setView(view);
			alb.setPositiveButton(R.string.TEXT_OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// bNewMsg is read when OK is clicked, and the refresh then shows the saved
					// text in its sorted place.
					if(bNewMsg){
						myDB.insertMessageTemplate(etMessage.getText().toString());
					}else{
						myDB.updateMessageTemplate(msg_id, etMessage.getText().toString());
					}
	    	        refreshListView();
	    	        
				}
			});
			// Cancel has no listener, so it only dismisses the dialog.
			alb.setNegativeButton(R.string.TEXT_CANCEL,null);
			AlertDialog al = alb.create();
			al.show();
		}
	

	}
	@Override
	public void onPause() {
		super.onPause();
	}

	
	@Override
	public void onResume() {
		super.onResume();
		refreshListView();
	}
	

	@Override
	public void onDestroy() {
		if(this.csListView!=null){
			this.csListView.close();		
		}
		if(this.myDB!=null)
			this.myDB.close();
		
	    
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void refreshListView(){
		// myDB is created again only if it is null.
		if(myDB==null)
	    	myDB = new MyDatabase(ct);

	    // Closes the old cursor before replacing it so each refresh leaves a single open cursor.
	    if(this.csListView!=null)
	    	this.csListView.close();
	    
	    // Sorting on UPPER(msg_txt) orders "apple" and "Banana" alphabetically regardless of case.
	    csListView = myDB.queryMessageTemplate(null, null, null, "UPPER(msg_txt)");
	    // A new adapter makes every row bind again with the current bDeleteMode, and the layout
	    // animation replays.
	    CustomCursorAdapter adp = new CustomCursorAdapter(ct, csListView, lvMsgTemplate);
	    this.lvMsgTemplate.setAdapter(adp);
	    this.lvMsgTemplate.setLayoutAnimation(listLayoutAniController);
	}
	@Override
	public void onTitleButtonAddClick(View v) {
		this.bNewMsg = true;
		this.showInputMsgDlg(v.getContext());
	}
	private void updateSelectionCount(){
    	String tmp =  getString(R.string.TEXT_Delete);

    	// For example, with three rows ticked the button reads the Delete label followed by " 3".
    	if(this.selection.size()>0){
			 ((ItemListActivity) mActivity).btActionButton2.setText(tmp  + " " +selection.size());    		
    	}
    	else{
			 ((ItemListActivity) mActivity).btActionButton2.setText(tmp );
    	}
	}
	private void exitDeleteMode(){
		bDeleteMode= false;
		bAllSelected = false;		
		// Clears the ticks so the next delete session starts empty.
		selection.clear();		  	
	}
    @Override
 	public void onTitleButtonDeleteClick(View v) {
    	this.bDeleteMode = true;
    	((ItemListActivity) mActivity).showDeleteActionBar();
    	// The refresh rebinds rows so that they show checkboxes.
    	updateSelectionCount(); 		
		refreshListView();
	}

    @Override
	public void onActionButtonSelectClick(View v) {
    	bAllSelected = true;
    	
    	// Queries without a sort order, because only the ids are needed.
    	Cursor cursor = myDB.queryMessageTemplate(null, null, null, null);
		// The guard skips the do-while on an empty table, where moveToFirst finds no row to read.
		if(cursor.getCount()>0){
			 cursor.moveToFirst();
			 do { 
			        int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
	            	// Putting every _id makes all checkboxes appear ticked after the refresh.
	            	this.selection.put(rowId, true);
			    } while (cursor.moveToNext()); 
		}
		cursor.close();
    	updateSelectionCount();
		refreshListView();				
	}
    @Override
	public void onActionButtonDeleteClick(View v) {
    	if(this.bAllSelected){
        	myDB.deleteAllMessageTemplate();    		
    	}else{
        	// Deletes each key marked true; keys are row _id values taken from the checkbox tags.
        	for(int i=0; i<this.selection.size();i++) {
    	    	if(selection.valueAt(i)){	    	    		
    		        int key = selection.keyAt(i);
    		        myDB.deleteMessageTemplate(key);
    	    	}
        	}    		
    	}
    	// Delete mode is left and the main title bar restored before the list is rebuilt.
    	exitDeleteMode();
    	((ItemListActivity) mActivity).showMainTitleBar();		
    	refreshListView();		
	}
	@Override
	public boolean onBackKeyPressed() {
		boolean bDeleteInterrupted = false;
		
		if(this.bDeleteMode){
			bDeleteInterrupted = true;
			exitDeleteMode();
			refreshListView();
			((ItemListActivity) mActivity).showMainTitleBar();
		}
		// Returns true only when the press was used to leave delete mode; false lets the host
		// handle back as usual.
		return bDeleteInterrupted;
	}
	private class CustomCursorAdapter extends CursorAdapter { 

		public CustomCursorAdapter(Context context, Cursor c, ListView listView) { 
			super(context, c); 
			// The selection is created once and kept across adapter replacements, so ticks survive
			// a refresh.
			if (MessageTemplateFragment.this.selection == null) {
				MessageTemplateFragment.this.selection = new SparseBooleanArray();
	        }
            		
		} 
		

		@Override 
		public void bindView(View view, Context context, Cursor cursor) { 
			// Views are looked up on every bind; the holder is not stored on the view.
			RowViewHolder holder = new RowViewHolder();
			holder.mTitle = (TextView) view.findViewById(R.id.text1);
			holder.checkbox = (CheckBox) view.findViewById(R.id.checkbox1);
			holder.rlText   = (RelativeLayout) view.findViewById(R.id.messageitemLayout);
			// Column 0 is used as the _id and column 1 as the text, so this depends on the query's
			// column order. The tag passes the id to the click handlers.
			holder.rlText.setTag(cursor.getInt(0));
			holder.mTitle.setText(cursor.getString(1));
			if(!bDeleteMode){
				holder.checkbox.setVisibility(View.GONE);
				holder.rlText.setOnClickListener(mTitleOnClickListener);						
			}else{
				holder.checkbox.setVisibility(View.VISIBLE);
				// In delete mode, row taps are disabled so they cannot open the editor, and only
				// the checkbox responds.
				holder.rlText.setEnabled(false);
				holder.checkbox.setOnClickListener(checkboxOnClickListener);
				holder.checkbox.setTag(cursor.getInt(0));
				// Restores the tick from selection, defaulting to unchecked for ids not in the
				// map.
				holder.checkbox.setChecked(MessageTemplateFragment.this.selection.get(cursor.getInt(0), false));				
			}
		} 

		@Override public View newView(Context context, Cursor cursor, ViewGroup parent) { 
			return View.inflate(context, R.layout.msg_template_item_layout, 
					null); 
		} 
		protected class RowViewHolder {
			public TextView mTitle;
			public CheckBox checkbox;
			public RelativeLayout rlText;
		}
		private View.OnClickListener mTitleOnClickListener = new View.OnClickListener() {
			@Override
		    public void onClick(View v)
		    {
				// The tag is the Integer _id set in bindView.
				int messageId = (Integer)v.getTag();
				// Pick mode puts the template text in the result intent and finishes the host
				// activity.
				if( actionMode==PICK_MODE) {
	    			Intent data = new Intent();
	    			data.putExtra("text",myDB.getMessageTemplate(messageId));
	    			mActivity.setResult(Activity.RESULT_OK, data);
	    			mActivity.finish();
				}else{
        			msg_id = messageId;
        			bNewMsg = false;
        			showInputMsgDlg(mActivity);				
				}
 		    }
		};
		private View.OnClickListener checkboxOnClickListener = new View.OnClickListener() {
			@Override
		    public void onClick(View v)
		    {
		    	// The checkbox has already toggled when onClick runs, so isChecked is its new
		    	// state.
		    	boolean isChecked = ((CheckBox) v).isChecked();
		    	int key = (Integer)v.getTag();
				if (isChecked)
					selection.put(key, isChecked);
				else
					selection.delete(key);
				
				// Any manual change cancels select-all, so delete then walks the selection map
				// instead of deleting everything.
				bAllSelected = false;
				updateSelectionCount();

		    }
		};
	} 
}
