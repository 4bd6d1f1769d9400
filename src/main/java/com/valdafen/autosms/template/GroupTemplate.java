/*
 * Lists contact groups from MyDatabase and lets the user add, rename, delete and open them.
 * refreshListView runs on every resume and after every change: it closes the previous cursor,
 * queries the groups again and binds a new adapter. The listeners move the shared cursor
 * csListView to a row before reading that row's _id or name. Tapping a row's text opens
 * GroupDetailAdd with the group's id and name. Tapping its icon shows a QuickAction tagged with
 * the row position, whose items either rename the group through the name dialog or delete it.
 * bCreateNew and group_id carry the dialog's mode and target from the click that opened it to the
 * OK handler.
 */
package com.valdafen.autosms.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdafen.autosms.Ani;
import com.valdafen.autosms.MyDatabase;
import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class GroupTemplate extends Activity implements View.OnClickListener {
	/**
	 * Action ids given to the two ActionItems and matched again in onItemClick.
	 */
	private static final int ID_CHANGE_NAME = 1;
	private static final int ID_DELETE = 2;

	/**
	 * Activity context kept so the quick action listener can open the rename dialog.
	 */
	private Context ct;

	private Button btAdd;
	private QuickAction mQuickAction;
	private ListView lvMsgTemplate = null;
	private LayoutAnimationController listLayoutAniController;

	MyDatabase myDB = null;
	/**
	 * Cursor behind the list; refreshListView replaces and closes it, and onDestroy closes the
	 * last one.
	 */
	Cursor csListView = null;

	// Handles the quick action menu shown from a group's icon
	private QuickAction.OnActionItemClickListener mQuickActionOnActionItemClickListener = new QuickAction.OnActionItemClickListener() {

		public void onItemClick(final QuickAction source, final int pos,
				final int actionId) {

			// The cursor is null until the first onResume has called refreshListView.
			if (null == csListView) {
				return;
			}

			// The icon click listener stored the row position as the tag before showing the menu.
			final int position = (Integer) source.getTag();

			switch (actionId) {
			case ID_CHANGE_NAME:
				if ((csListView != null)) {
					// The cursor is left on this row, because showInputGroupNameDlg reads the
					// current name from it to prefill the dialog.
					csListView.moveToPosition(position);
					group_id = csListView.getLong(csListView
							.getColumnIndex("_id"));
					bCreateNew = false;
					showInputGroupNameDlg(ct);

				}

				break;
			case ID_DELETE:
				if ((csListView != null)) {
					csListView.moveToPosition(position);
					group_id = csListView.getLong(csListView
							.getColumnIndex("_id"));
					// The list is re-queried afterwards, so the removed row disappears.
					myDB.deleteGroup(group_id);
					refreshListView();

				}
				break;

			}

		}
	};

	EditText etMessage;

	/* For Customize Group Name Dialog */
	long group_id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Util.onActivityCreateSetTheme(this);
		Util.setLocale(getBaseContext());

		setContentView(R.layout.group_template_layout);
		ct = this;
		// Opened here and closed in onDestroy, after the cursor.
		myDB = new MyDatabase(this);

		btAdd = (Button) findViewById(R.id.btAdd);
		btAdd.setOnClickListener(this);
		lvMsgTemplate = (ListView) findViewById(R.id.lvMsgTemplate);

		// Prepare quick action
		ActionItem editItem = new ActionItem(ID_CHANGE_NAME, getString(R.string.MTIT_CHANGE_PROFILE), getResources()
				.getDrawable(R.drawable.ic_menu_edit));
		ActionItem deleteItem = new ActionItem(ID_DELETE, getString(R.string.TEXT_Delete), getResources()
				.getDrawable(R.drawable.ic_menu_delete));

		mQuickAction = new QuickAction(this);
		mQuickAction.addActionItem(editItem);
		mQuickAction.addActionItem(deleteItem);
		mQuickAction
				.setOnActionItemClickListener(mQuickActionOnActionItemClickListener);
		// Reapplied to the list on every refresh.
		listLayoutAniController = Ani.getListLayoutAniController();

	}

	@Override
	public void onResume() {
		super.onResume();
		// The list, including each group's detail count, is queried again every time the activity
		// returns to the foreground, for example after GroupDetailAdd closes.
		refreshListView();
	}

	@Override
	public void onDestroy() {
		if (null != csListView) {
			csListView.close();
		}
		if (myDB != null) {
			myDB.close();
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * True for the Add button and false for Change name; it is read both when the dialog is built
	 * and again when OK is pressed.
	 */
	boolean bCreateNew = true;

	public void onClick(View v) {
		if (v == btAdd) {
			bCreateNew = true;
			showInputGroupNameDlg(this);
		}
	}

	private void showInputGroupNameDlg(Context context) {
		// No dialog appears before the first refresh has created the cursor.
		if (null != csListView) {
			View view = View.inflate(context,
					R.layout.msg_template_dialog_layout, null);
			etMessage = (EditText) view.findViewById(R.id.etMyCustPrefText);
			if (bCreateNew) {
				etMessage.setText("");
			} else {
				// Rename prefills with the name of the row the cursor was last moved to, so the
				// caller must position the cursor first.
				etMessage.setText(csListView.getString(csListView
						.getColumnIndex("name")));
			}

			AlertDialog.Builder alb = new AlertDialog.Builder(context);
			if (bCreateNew) {
				alb.setTitle(R.string.TEXT_Group_Name);
			} else {
				alb.setTitle(R.string.TEXT_Edit_Group_Name);
			}
			alb.setView(view);
			alb.setPositiveButton(R.string.TEXT_OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (bCreateNew) {
								myDB.insertGroup(etMessage.getText().toString());
							} else {
								myDB.updateGroupName(group_id, etMessage
										.getText().toString());
							}
							refreshListView();
						}
					});
			alb.setNegativeButton(R.string.TEXT_CANCEL, null)
					.create()
					.show();
		}
	}

	// Update UI
	private void refreshListView() {
		if (myDB == null) {
			myDB = new MyDatabase(this);
		}
		if (null != csListView) {
			csListView.close();
		}

		csListView = myDB.queryGroup(null, null, null);

		if (lvMsgTemplate == null) {
			lvMsgTemplate = (ListView) findViewById(R.id.lvMsgTemplate);
		}
		// A new adapter is built on each refresh rather than swapping the cursor into the old one.
		CustomCursorAdapter adp = new CustomCursorAdapter(this, csListView,
				lvMsgTemplate);
		lvMsgTemplate.setAdapter(adp);
		lvMsgTemplate.setLayoutAnimation(listLayoutAniController);

	}

	private class CustomCursorAdapter extends CursorAdapter {

		protected ListView mListView;

		private View.OnClickListener mOnbtGroupIconClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// The clicked view's parent is the row layout, whose list position identifies the
				// group.
				int pos = lvMsgTemplate
						.getPositionForView((View) v.getParent());

				// The tag carries the row position to onItemClick.
				mQuickAction.setTag(pos);
				mQuickAction.show((View) v.getParent());
			}
		};

		private View.OnClickListener mTitleOnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				int position = mListView.getPositionForView((View) v
						.getParent());
				if (null == csListView) {
					return;
				}
				if ((csListView != null)) {
					csListView.moveToFirst();
					csListView.moveToPosition(position);
					// This ct is the adapter's own field, which shadows the activity's ct;
					// refreshListView passes the activity, so both refer to the same object.
					Intent i = new Intent(ct, GroupDetailAdd.class);
					i.putExtra("extra_group_id", csListView.getLong(csListView
							.getColumnIndex("_id")));
					i.putExtra("extra_group_name",
							csListView.getString(csListView
									.getColumnIndex("name")));
					ct.startActivity(i);
				}

			}
		};

		Context ct;

		public CustomCursorAdapter(Context context, Cursor c, ListView lv) {
			super(context, c);

			mListView = lv;
			ct = context;
		}

		public void bindView(View view, Context context, Cursor cursor) {
			RowViewHolder holder = new RowViewHolder();

			holder.mTitle = (TextView) view.findViewById(R.id.text1);
			holder.rlText = (RelativeLayout) view.findViewById(R.id.RL_Text);
			holder.btGroupIcon = (Button) view.findViewById(R.id.btGroupIcon);

			// Reads the cursor by index and relies on the query returning _id at index 0 and name
			// at index 1; a group named Family with 3 details shows as "Family (3)".
			holder.mTitle.setText(cursor.getString(1) + " ("
					+ myDB.getGroupDetailCount(cursor.getLong(0)) + ")");

			holder.rlText.setOnClickListener(mTitleOnClickListener);
			holder.btGroupIcon.setOnClickListener(mOnbtGroupIconClickListener);

		}

		/**
		 * Only inflates the row; bindView fills the text and listeners for whichever row is
		 * reused.
		 */
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflate a view with the layout
			final View view = View.inflate(context,
					R.layout.group_item_layout, null);
			return view;
		}

		protected class RowViewHolder {

			public TextView mTitle;
			public RelativeLayout rlText;
			public Button btGroupIcon;
		}
	}

}
