// Stand-in for the newpopupmenu library's popup menu (the library is not served here): the items
// show as a dialog list, mode 1 as a single-choice list with the item of the selected tag checked.
package com.u1aryz.android.lib.newpopupmenu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the added item titles in an AlertDialog instead of a popup, so the anchor view and panel
 * background index are ignored; mode 1 checks the item whose tag matches.
 */
public class PopupMenu {
	public interface OnItemSelectedListener {
		void onItemSelected(MenuItem item);
	}

	private final Context context;
	private final List<MenuItem> items = new ArrayList<MenuItem>();
	private OnItemSelectedListener listener;
	private String selectedTag;

	public PopupMenu(Context context, int panelBgIndex) {
		this.context = context;
	}

	public MenuItem add(int itemId, int titleRes) {
		MenuItem item = new MenuItem(itemId, context.getString(titleRes));
		items.add(item);
		return item;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

	public void setSelectedItemTag(String tag) {
		selectedTag = tag;
	}

	public void show(View anchor, int mode) {
		CharSequence[] titles = new CharSequence[items.size()];
		int checked = -1;
		for (int i = 0; i < titles.length; i++) {
			titles[i] = items.get(i).title;
			if (selectedTag != null && selectedTag.equals(items.get(i).tag))
				checked = i;
		}
		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (listener != null)
					listener.onItemSelected(items.get(which));
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (mode == 1)
			builder.setSingleChoiceItems(titles, checked, click);
		else
			builder.setItems(titles, click);
		builder.show();
	}
}
