/*
 * Collects one schedule from a form, saves it as a Pending row, then re-arms ScheduleSmsService.
 * With an "_id" extra the form is prefilled from that row. Only Mode "Edit" also sets editId, so
 * that save deletes the old row and reinserts under the same id; any other mode inserts a new row.
 * Contacts and templates return through onActivityResult into the recipient and message fields.
 * save checks recipients, message and a future time in that order and shows the first problem as a
 * toast.
 */
package com.valdafen.autosms.scheduler;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.valdafen.autosms.MultiContactsPicker;
import com.valdafen.autosms.MyDatabase;
import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;
import com.valdafen.autosms.autoreply.AutoReplyService;
import com.valdafen.autosms.template.MessageTemplate;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The editor of a schedule: a new one, or the row "_id" in "Mode" "Edit" (kept under its id) or
 * "Copy" (saved as a new row). Recipients are numbers separated by commas.
 */
public class SchedulerAdd extends Activity {

	private static final int PICK_CONTACTS = 1;
	private static final int PICK_TEMPLATE = 2;

	private EditText etTo, etMsg, etTimes;
	private DatePicker dpDate;
	private TimePicker tpTime;
	private Spinner spnRecurrence;
	private String editId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.onActivityCreateSetTheme(this);
		Util.setLocale(getBaseContext());
		setContentView(R.layout.scheduler_add_layout);
		etTo = (EditText) findViewById(R.id.etTo);
		etMsg = (EditText) findViewById(R.id.etMsg);
		etTimes = (EditText) findViewById(R.id.etTimes);
		dpDate = (DatePicker) findViewById(R.id.dpDate);
		tpTime = (TimePicker) findViewById(R.id.tpTime);
		spnRecurrence = (Spinner) findViewById(R.id.spnRecurrence);
		// Spinner positions are the recurrence codes stored in column 7 and used as indexes by
		// ScheduleSmsService.nextTime, so the order of msg_recurrence_array must match.
		spnRecurrence.setAdapter(ArrayAdapter.createFromResource(this, R.array.msg_recurrence_array,
				android.R.layout.simple_spinner_item));

		String id = getIntent().getStringExtra("_id");
		if (id != null) {
			if ("Edit".equals(getIntent().getStringExtra("Mode")))
				editId = id;
			MyDatabase db = new MyDatabase(this);
			Cursor c = db.queryScheduler("_id = ?", new String[] { id }, null, null);
			// When no row matches, the form keeps its defaults while editId stays set.
			if (c.moveToFirst()) {
				Calendar cal = Calendar.getInstance();
				// Column 1 is the send time in milliseconds; the pickers keep only its minute.
				cal.setTimeInMillis(c.getLong(1));
				dpDate.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				tpTime.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
				tpTime.setCurrentMinute(cal.get(Calendar.MINUTE));
				etTo.setText(c.getString(3));
				etMsg.setText(c.getString(5));
				spnRecurrence.setSelection(c.getInt(7));
				// Column 8 is the remaining repeat count; for a recurring row, 0 means no limit.
				etTimes.setText(Integer.toString(c.getInt(8)));
			}
			c.close();
			db.close();
		}

		findViewById(R.id.btContacts).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(SchedulerAdd.this, MultiContactsPicker.class), PICK_CONTACTS);
			}
		});
		findViewById(R.id.btTemplate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(SchedulerAdd.this, MessageTemplate.class)
						.putExtra(MessageTemplate.ACTIVITY_MODE, MessageTemplate.PICK_MODE), PICK_TEMPLATE);
			}
		});
		findViewById(R.id.btSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves the fields as they are.
		if (resultCode != RESULT_OK || data == null)
			return;
		if (requestCode == PICK_CONTACTS) {
			StringBuilder to = new StringBuilder(etTo.getText().toString().trim());
			// Picked entries are appended after any typed text with ", ": "555" plus two picks
			// gives "555, 111, 222".
			for (String number : data.getStringArrayListExtra("Names"))
				to.append(to.length() > 0 ? ", " : "").append(number);
			etTo.setText(to);
		} else if (requestCode == PICK_TEMPLATE) {
			etMsg.setText(data.getStringExtra("text"));
		}
	}

	private void save() {
		Calendar cal = Calendar.getInstance();
		// Seconds and milliseconds are zeroed so the row fires on the picked minute.
		cal.set(dpDate.getYear(), dpDate.getMonth(), dpDate.getDayOfMonth(), tpTime.getCurrentHour(), tpTime.getCurrentMinute(), 0);
		cal.set(Calendar.MILLISECOND, 0);
		long time = cal.getTimeInMillis();
		ArrayList<String> numbers = new ArrayList<String>(), names = new ArrayList<String>();
		// The list is split on commas and blank parts are dropped; names[i] is the contact name
		// looked up for numbers[i].
		for (String number : etTo.getText().toString().split(","))
			if (number.trim().length() > 0) {
				numbers.add(number.trim());
				names.add(AutoReplyService.getContactId_Name(this, number.trim())[1]);
			}
		String msg = etMsg.getText().toString();
		// The first failing check wins: no number, then an empty message, then a time not after
		// now.
		int invalid = numbers.isEmpty() ? R.string.TEXT_Invalid_Phone_Number : msg.length() == 0 ? R.string.TEXT_NO_MESSAGE
				: time <= System.currentTimeMillis() ? R.string.SCHEDULE_TIME_INVALID_TEXT : 0;
		if (invalid != 0) {
			Toast.makeText(this, invalid, Toast.LENGTH_LONG).show();
			return;
		}
		int reTimes = 0;
		// An empty or non-numeric count falls back to 0.
		try {
			reTimes = Integer.parseInt(etTimes.getText().toString());
		} catch (NumberFormatException e) {
		}
		MyDatabase db = new MyDatabase(this);
		// Edit replaces the row in place by deleting it and inserting with the old id; other modes
		// pass 0, as each new insert in this code does.
		if (editId != null)
			db.deleteScheduler(editId);
		db.insertScheduler(editId != null ? Long.parseLong(editId) : 0, time, Util.getDateTimeString(this, time, false),
				TextUtils.join(",", numbers), TextUtils.join(",", names), msg, MyDatabase.STATUS_PENDING, spnRecurrence.getSelectedItemPosition(), reTimes, 0);
		db.close();
		// The alarm is re-armed after the write, so it covers this row if it is now the earliest.
		ScheduleSmsService.setScheduleAlarm(this);
		finish();
	}
}
