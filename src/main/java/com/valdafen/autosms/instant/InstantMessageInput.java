/*
 * Lets the user write a ready message for one contact and stores it. The start intent supplies the
 * contact id, the numbers for the spinner, and a name and photo for the header. As the user types,
 * a counter shows how much room is left and how many SMS parts the text needs. A picked template
 * replaces the text, and Save inserts the contact id, chosen number, text and a 0/1 private flag
 * before closing. With no numbers the screen shows a notice and closes before any layout is set.
 */
package com.valdafen.autosms.instant;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valdafen.autosms.MyDatabase;
import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;
import com.valdafen.autosms.template.MessageTemplate;

import java.util.ArrayList;

/**
 * The editor of a ready message for a contact ("contactId", "numbers", and at times
 * "contactName" and "Bitmap"): one of its numbers, the text, and whether it stays private.
 */
public class InstantMessageInput extends Activity {

	/**
	 * Request code of the template pick, matched again in onActivityResult.
	 */
	private static final int PICK_TEMPLATE = 1;

	private long contactId;
	private Spinner spnNumber;
	private EditText etMsg;
	private CheckBox cbPrivate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.onActivityCreateSetTheme(this);
		Util.setLocale(getBaseContext());
		// Falls back to 0 when the extra is missing.
		contactId = getIntent().getLongExtra("contactId", 0);
		ArrayList<String> numbers = getIntent().getStringArrayListExtra("numbers");
		// Returning here skips setContentView, so the view fields stay null while the screen
		// closes.
		if (numbers == null || numbers.isEmpty()) {
			Toast.makeText(this, R.string.TEXT_NO_NUMBER_ASOCIATED_WITH_THIS_ACCOUNT_FOUND, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		setContentView(R.layout.instant_input_layout);
		((TextView) findViewById(R.id.tvName)).setText(getIntent().getStringExtra("contactName"));
		// Only the first bitmap of the list is used; a missing or empty list keeps the layout's
		// own image.
		ArrayList<Bitmap> photo = getIntent().getParcelableArrayListExtra("Bitmap");
		if (photo != null && !photo.isEmpty())
			((ImageView) findViewById(R.id.imgPhoto)).setImageBitmap(photo.get(0));
		spnNumber = (Spinner) findViewById(R.id.spnNumber);
		spnNumber.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, numbers));
		etMsg = (EditText) findViewById(R.id.etMsg);
		cbPrivate = (CheckBox) findViewById(R.id.cbPrivate);
		final TextView tvMsgSize = (TextView) findViewById(R.id.tvMsgSize);
		etMsg.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// calculateLength returns [parts, units used, units left, encoding]; for example
				// 10 plain letters give 1 part with 150 of 160 units left, shown as "(150/1)".
				int[] size = SmsMessage.calculateLength(s.toString(), false);
				// An empty text clears the counter instead of showing "(160/1)".
				tvMsgSize.setText(s.length() > 0 ? "(" + size[2] + "/" + size[0] + ")" : "");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		findViewById(R.id.btTemplate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The template screen opens in pick mode, and its answer comes back through
				// onActivityResult under PICK_TEMPLATE.
				startActivityForResult(new Intent(InstantMessageInput.this, MessageTemplate.class)
						.putExtra(MessageTemplate.ACTIVITY_MODE, MessageTemplate.PICK_MODE), PICK_TEMPLATE);
			}
		});
		findViewById(R.id.btSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty text is refused with a notice, and nothing is stored.
				if (etMsg.getText().length() == 0) {
					Toast.makeText(InstantMessageInput.this, R.string.TEXT_NO_MESSAGE, Toast.LENGTH_SHORT).show();
					return;
				}
				MyDatabase db = new MyDatabase(InstantMessageInput.this);
				// The number is the spinner's current item, one of the passed numbers; the
				// checkbox is stored as 1 for private and 0 otherwise.
				db.insertInstantMessages(contactId, (String) spnNumber.getSelectedItem(), etMsg.getText().toString(),
						cbPrivate.isChecked() ? 1 : 0);
				db.close();
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick that carries data applies, and its "text" extra overwrites
		// whatever was typed.
		if (requestCode == PICK_TEMPLATE && resultCode == RESULT_OK && data != null)
			etMsg.setText(data.getStringExtra("text"));
	}
}
