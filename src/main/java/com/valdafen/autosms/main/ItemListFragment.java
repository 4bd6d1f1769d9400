/*
 * Builds the menu rows into DummyContent's shared static list and shows them through
 * DummyContent's adapter. A tap arrives as a list position, which is turned back into that row's
 * id and passed to the hosting activity. The rows are filled in onCreate, the adapter is made once
 * the activity exists, and the click listener is set again on every resume.
 */
package com.valdafen.autosms.main;

import android.os.Bundle;
import android.support.v4.app.ListFragment;

import com.valdafen.autosms.Consts;
import com.valdafen.autosms.R;
import com.valdafen.autosms.main.dummy.DummyContent;

/**
 * The main menu: one row a screen under section headers; a tap opens the row's screen.
 */
public class ItemListFragment extends ListFragment {

	/**
	 * The hosting activity must implement this, since the click listener casts to it without a
	 * check.
	 */
	public interface Callbacks {
		void onItemSelected(String id);
	}

	/**
	 * Null until onActivityCreated, which is why onRefreshMenu checks it before notifying.
	 */
	private DummyContent.DummyItemAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the rows are there before the activity shows its first screen and looks its title up
		onRefreshMenu();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new DummyContent.DummyItemAdapter(getActivity());
		setListAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// the listeners are static, so this screen sets its own each time it comes back
		DummyContent.setOnMenuItemClickListener(new DummyContent.MenuItemClickListener() {
			@Override
			public void OnMenuItemClickListener(int pos) {
				((Callbacks) getActivity()).onItemSelected(DummyContent.ITEMS.get(pos).id);
			}
		});
	}

	public void onRefreshMenu() {
		// Clearing the shared list first means a second call rebuilds the rows instead of adding
		// duplicates; the order of the calls below is the order of the rows.
		DummyContent.clearItem();
		addHeader("auto", R.string.TEXT_MENU_AUTO);
		addRow("rply", R.string.BT_AUTO_REPLY, R.drawable.ic_stat_reply);
		addRow("rplyhis", R.string.TEXT_REPLY_HISTORY, R.drawable.ic_menu_save);
		addRow("fwd", R.string.BT_FORWARD, R.drawable.ic_stat_forward);
		addRow("fwdhis", R.string.TEXT_FORWARD_HISTORY, R.drawable.ic_menu_save);
		addRow("sch", R.string.TEXT_SCHEDULE_SMS, R.drawable.ic_menu_send);
		addRow("schhis", R.string.TEXT_SCHEDULE_HISTORY, R.drawable.ic_menu_save);
		// The birthday row appears only while SHOW_BIRTHDAY_SCHEDULE is on.
		if (Consts.SHOW_BIRTHDAY_SCHEDULE)
			addRow("bday", R.string.TEXT_Birthday, R.drawable.android_logo);
		addRow("rdr", R.string.TEXT_SMS_READER, R.drawable.ic_media_play);
		addHeader("manual", R.string.TEXT_MENU_MANUAL);
		addRow("inst", R.string.TEXT_INSTANT_SMS, R.drawable.ic_menu_send);
		addHeader("tools", R.string.TEXT_MENU_TOOLS);
		addRow("msgtpl", R.string.TEXT_Message, R.drawable.ic_menu_edit);
		addRow("grptpl", R.string.TEXT_Group, R.drawable.ic_menu_share);
		addRow("bkup", R.string.TEXT_Backup_and_Restore, R.drawable.ic_menu_save);
		addRow("diag", R.string.TEXT_DIAGNOSIS, R.drawable.ic_menu_preferences);
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	private void addHeader(String id, int title) {
		// A header is stored as an ordinary row; in the data built here, only the icon_error
		// drawable sets it apart.
		addRow(id, title, R.drawable.icon_error);
	}

	private void addRow(String id, int title, int icon) {
		DummyContent.addItem(new DummyContent.DummyItem(id, getString(title), "", icon));
	}
}
