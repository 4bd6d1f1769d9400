/*
 * Lists the members of one group, sorted by name, and lets the user add contacts or delete
 * members. One MyDatabase is opened in onCreate, used by every handler and closed in onDestroy.
 * After each insert or delete, refresh builds a new adapter from a fresh query so the list shows
 * the current rows.
 */
package com.valdafen.autosms.template;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.valdafen.autosms.MultiContactsPicker;
import com.valdafen.autosms.MyDatabase;
import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;
import com.valdafen.autosms.autoreply.AutoReplyService;

import java.util.ArrayList;

/**
 * The members of a group ("extra_group_id"): contacts are added through the contacts picker, and
 * a tap on a member removes it.
 */
public class GroupDetailAdd extends ListActivity {

	private static final int PICK_CONTACTS = 1;

	private long groupId;
	private MyDatabase db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.onActivityCreateSetTheme(this);
		Util.setLocale(getBaseContext());
		setContentView(R.layout.group_detail_layout);
		// A missing extra gives -1, which the member query then uses as the group id.
		groupId = getIntent().getLongExtra("extra_group_id", -1);
		db = new MyDatabase(this);
		String name = getIntent().getStringExtra("extra_group_name");
		// The name extra saves a lookup; without it, the name is read from the database.
		setTitle(name != null ? name : db.getGroupName(groupId));
		findViewById(R.id.btAdd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(GroupDetailAdd.this, MultiContactsPicker.class), PICK_CONTACTS);
			}
		});
		refresh();
	}

	private void refresh() {
		Cursor c = db.queryGroupDetail("group_id = ?", new String[] { Long.toString(groupId) }, "name");
		// simple_list_item_2 shows the name above the number; SimpleCursorAdapter requires an _id
		// column in the cursor.
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, c,
				new String[] { "name", "number" }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, final long id) {
		// id is the member row's _id from the cursor; the delete runs only after OK.
		new AlertDialog.Builder(this).setMessage(R.string.MTIT_DELETE)
				.setPositiveButton(R.string.TEXT_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						db.deleteGroupDetail(id, groupId);
						refresh();
					}
				}).setNegativeButton(R.string.TEXT_CANCEL, null).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_CONTACTS && resultCode == RESULT_OK && data != null) {
			ArrayList<String> numbers = data.getStringArrayListExtra("Names");
			for (String number : numbers) {
				String[] contact = AutoReplyService.getContactId_Name(this, number);
				// A number with no matching contact comes back as "-1" and is stored with contact
				// id 0.
				long contactId = contact[0].equals("-1") ? 0 : Long.parseLong(contact[0]);
				db.insertGroupDetail(groupId, contact[1], number, 0, 0, contactId);
			}
			refresh();
		}
	}

	@Override
	protected void onDestroy() {
		// The shared database handle is closed only here.
		db.close();
		super.onDestroy();
	}
}
