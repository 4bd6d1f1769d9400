/*
 * Serves as the configure step of a new instant widget: it lists every instant contact by
 * disp_name. A tap stores the widget id on the tapped row, draws the widget at once and returns
 * RESULT_OK with the widget id. The database stays open while the list cursor is in use and is
 * closed in onDestroy.
 */
package com.valdafen.autosms.instant;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.valdafen.autosms.MyDatabase;

/**
 * Binds a new instant widget to the instant contact that the user picks.
 */
public class InstantWidgetConfigure extends ListActivity {

	private int appWidgetId;
	private MyDatabase db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so that leaving without a pick reports a cancel, and the host then drops the
		// new widget.
		setResult(RESULT_CANCELED);
		appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		db = new MyDatabase(this);
		Cursor c = db.queryInstantContact(null, null, null, null);
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, c, new String[] { "disp_name" },
				new int[] { android.R.id.text1 }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// id is the tapped row's _id as given by the cursor adapter.
		db.updateInstantWidgetId(id, appWidgetId);
		InstantWidget.updateWidget(this, AppWidgetManager.getInstance(this), appWidgetId);
		setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
		finish();
	}

	@Override
	protected void onDestroy() {
		db.close();
		super.onDestroy();
	}
}
