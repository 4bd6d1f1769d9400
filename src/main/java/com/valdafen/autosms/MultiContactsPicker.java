/*
 * Lists every phone number in the contacts, ordered by display name, as checkable rows, and on
 * Done returns the checked numbers as a string list.
 */
package com.valdafen.autosms;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Picks several contacts' numbers: the checked ones come back as the "Names" string list.
 */
public class MultiContactsPicker extends ListActivity {

	/**
	 * Index i holds the number shown in row i, so a checked position maps straight to its number;
	 * a contact with two numbers gives two rows.
	 */
	private final ArrayList<String> numbers = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.onActivityCreateSetTheme(this);
		Util.setLocale(getBaseContext());
		setContentView(R.layout.multi_contacts_picker_layout);
		ArrayList<String> rows = new ArrayList<String>();
		Cursor c = getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null,
				null, Phone.DISPLAY_NAME);
		if (c != null) {
			while (c.moveToNext()) {
				// Name and number go on two lines of one row.
				rows.add(c.getString(0) + "\n" + c.getString(1));
				numbers.add(c.getString(1));
			}
			c.close();
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, rows));
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		findViewById(R.id.btDone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> picked = new ArrayList<String>();
				SparseBooleanArray checked = getListView().getCheckedItemPositions();
				// Positions never checked read false, so with nothing picked an empty list is
				// still returned with RESULT_OK.
				for (int i = 0; i < numbers.size(); i++)
					if (checked.get(i))
						picked.add(numbers.get(i));
				setResult(RESULT_OK, new Intent().putStringArrayListExtra("Names", picked));
				finish();
			}
		});
	}
}
