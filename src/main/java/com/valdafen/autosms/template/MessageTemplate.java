/*
 * Lists saved message templates, sorted case-insensitively by text, and lets the user add, edit or
 * delete one, or pick one in pick mode. The mode comes from the int extra stored under
 * ACTIVITY_MODE. In PICK_MODE, tapping a row returns its text as "text" with RESULT_OK and
 * finishes; otherwise it opens the edit dialog. The dialog shows a live SMS length counter.
 * refreshListView runs on resume and after every change and replaces the shared cursor, which the
 * listeners position before reading. bNewMsg and msg_id carry the dialog's mode and target to its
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
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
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

/**
 * 
 * Responsibility: Maintain Message Template Management
 * 
 */
public class MessageTemplate extends Activity implements View.OnClickListener {

	/**
	 * Values for the ACTIVITY_MODE extra; anything other than PICK_MODE, including the default 0,
	 * gives edit behaviour.
	 */
	public static final int PICK_MODE = 1;
	public static final int EDIT_MODE = 2;

	/**
	 * This is the key of the extra, not one of the mode values.
	 */
	public static final String ACTIVITY_MODE = "Pick";
	private LayoutAnimationController listLayoutAniController;

	private Button btAdd;
	private ListView lvMsgTemplate = null;

	MyDatabase myDB = null;
	Cursor csListView = null;
	boolean bPickMsg = false;

	EditText etMessage;
	TextView tvMsgSize;
	/**
	 * Stays 0 when no extras are supplied, which behaves as edit mode.
	 */
	int iPick = 0;

	/* For Customize Message Dialog */
	private boolean bNewMsg = true;
	/**
	 * Id of the template being edited; the title click sets it before opening the dialog.
	 */
	private long msg_id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Util.onActivityCreateSetTheme(this);
		Util.setLocale(getBaseContext());

		setContentView(R.layout.msg_template_layout);

		myDB = new MyDatabase(this);

		btAdd = (Button) findViewById(R.id.btAdd);
		btAdd.setOnClickListener(this);
		lvMsgTemplate = (ListView) findViewById(R.id.lvMsgTemplate);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Bundle.getInt returns 0 when the key is absent.
			iPick = extras.getInt(ACTIVITY_MODE);
		}

		listLayoutAniController = Ani.getListLayoutAniController();

	}

	public void onClick(View v) {
		if (v == btAdd) {
			bNewMsg = true;
			showInputMsgDlg(v.getContext());
		}
	}

	private void showInputMsgDlg(Context context) {
		if (null != csListView) {
			View view = View.inflate(context,
					R.layout.msg_template_dialog_layout, null);

			etMessage = (EditText) view.findViewById(R.id.etMyCustPrefText);
			if (bNewMsg) {
				etMessage.setText("");
			} else {
				// When editing, the dialog prefills with column 1 of the row the title listener
				// just moved the cursor to.
				etMessage.setText(csListView.getString(1));
			}

			tvMsgSize = (TextView) view.findViewById(R.id.tvMsgSize);
			tvMsgSize.setVisibility(View.VISIBLE);
			// The watcher is added after setText, so prefilled text shows no count until the user
			// edits it.
			tvMsgSize.setText("");

			etMessage.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					// calculateLength returns the message count at [0] and the code units
					// remaining at [2], so 10 plain characters show "(150/1)", which is 160 minus
					// 10, in one message.
					int[] size = SmsMessage.calculateLength(s.toString(), false);
					if (s.length() > 0) {
						tvMsgSize.setText("(" + size[2] + "/" + size[0] + ")");
					} else {
						tvMsgSize.setText("");
					}

				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}
			});
			AlertDialog.Builder alb = new AlertDialog.Builder(context);
			if (bNewMsg) {
				alb.setTitle(R.string.TEXT_TMP_NEW_TEMPLATE);
			} else {
				alb.setTitle(R.string.TEXT_TMP_EDIT_TEMPLATE);
			}
			alb.setView(view);
			alb.setPositiveButton(R.string.TEXT_OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (bNewMsg) {
								myDB.insertMessageTemplate(etMessage.getText()
										.toString());
							} else {
								myDB.updateMessageTemplate(msg_id, etMessage
										.getText().toString());
							}
							refreshListView();
						}

					});

			alb.setNegativeButton(R.string.TEXT_CANCEL, null);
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

	// Update UI
	private void refreshListView() {
		if (myDB == null) {
			myDB = new MyDatabase(this);
		}
		if (null != csListView) {
			csListView.close();
		}
		// Ordering by UPPER(msg_txt) sorts without regard to letter case.
		csListView = myDB.queryMessageTemplate(null, null, null,
				"UPPER(msg_txt)");

		if (lvMsgTemplate == null) {
			lvMsgTemplate = (ListView) findViewById(R.id.lvMsgTemplate);
		}

		CustomCursorAdapter adp = new CustomCursorAdapter(this, csListView,
				lvMsgTemplate);
		lvMsgTemplate.setAdapter(adp);
		lvMsgTemplate.setLayoutAnimation(listLayoutAniController);

	}

	private class CustomCursorAdapter extends CursorAdapter {

		protected ListView mListView;

		private View.OnClickListener mOnbtDeleteClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				int position = mListView.getPositionForView((View) v
						.getParent());
				if ((csListView != null)) {
					csListView.moveToFirst();
					csListView.moveToPosition(position);
					// Column 0 holds the template id.
					myDB.deleteMessageTemplate(csListView.getLong(0));
					refreshListView();

				}
			}
		};

		private View.OnClickListener mTitleOnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (null == csListView) {
					return;
				}

				int position = mListView.getPositionForView((View) v
						.getParent());
				// In pick mode, the chosen text goes back to the caller instead of opening the
				// editor.
				if (iPick == PICK_MODE) {
					// PICK MODE

					if ((csListView != null)) {
						csListView.moveToPosition(position);
						Intent data = new Intent();
						data.putExtra("text", csListView.getString(1));
						setResult(RESULT_OK, data);
						finish();
					}

				} else {
					if ((csListView != null)) {
						csListView.moveToPosition(position);
						// msg_id and bNewMsg must be set before the dialog is shown, because its
						// OK handler reads them.
						msg_id = csListView.getLong(0);
						bNewMsg = false;
						showInputMsgDlg(v.getContext());
					}

				}

			}
		};

		public CustomCursorAdapter(Context context, Cursor c, ListView lv) {
			super(context, c);

			mListView = lv;
		}

		public void bindView(View view, Context context, Cursor cursor) {
			RowViewHolder holder = new RowViewHolder();

			holder.mTitle = (TextView) view.findViewById(R.id.text1);
			holder.rlText = (RelativeLayout) view.findViewById(R.id.RL_Text);
			holder.rlDelete = (RelativeLayout) view.findViewById(R.id.RL_Delete);

			// Column 1 holds the template text.
			holder.mTitle.setText(cursor.getString(1));

			holder.rlText.setOnClickListener(mTitleOnClickListener);
			holder.rlDelete.setOnClickListener(mOnbtDeleteClickListener);

		}

		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflate a view with the layout
			final View view = View.inflate(context,
					R.layout.msg_template_item_layout, null);
			return view;
		}

		protected class RowViewHolder {

			public TextView mTitle;
			public RelativeLayout rlText;
			public RelativeLayout rlDelete;

		}

	}

}
