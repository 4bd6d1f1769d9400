/*
 * Tests of instant messages: a ready message saved through InstantMessageInput, sending it from
 * the "inst" screen with and without confirmation, and deleting in delete mode. Contacts and
 * messages are put straight into MyDatabase, and sent text is read back through
 * TestPhone.lastSent.
 */
package com.valdafen.autosms.instant;

import static com.valdafen.autosms.TestPhone.app;
import static com.valdafen.autosms.TestPhone.contact;
import static com.valdafen.autosms.TestPhone.lastSent;
import static com.valdafen.autosms.TestPhone.rows;
import static com.valdafen.autosms.TestPhone.withSms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;

import com.valdafen.autosms.MyDatabase;
import com.valdafen.autosms.R;
import com.valdafen.autosms.main.ItemListActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InstantTest {

	/**
	 * Clicks message row 0 with a freshly built row view, then drains the looper so the click's
	 * effect, a dialog or a send, is in place.
	 */
	private static void tapMessage(ListView lv) {
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, lv.getAdapter().getItemId(0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void savedReadyMessageIsSentFromTheInstantScreen() {
		withSms();
		contact(7, "Bob", "5550007");
		MyDatabase db = new MyDatabase(app());
		db.insertInstantContact(7, "Bob", 0);
		db.close();
		// The editor needs the contact id and its numbers. Saving finishes the activity, and the
		// message is then listed for contact 7 together with the one inserted directly below.
		InstantMessageInput input = Robolectric.buildActivity(InstantMessageInput.class, new Intent(app(), InstantMessageInput.class)
				.putExtra("contactId", 7L).putStringArrayListExtra("numbers", new ArrayList<>(Arrays.asList("5550007")))).setup().get();
		((EditText) input.findViewById(R.id.etMsg)).setText("On my way");
		input.findViewById(R.id.btSave).performClick();
		assertTrue(input.isFinishing());
		db = new MyDatabase(app());
		db.insertInstantMessages(7, "5550007", "Running late", 0);
		db.close();

		ActivityController<ItemListActivity> screen = Robolectric.buildActivity(ItemListActivity.class,
				new Intent(app(), ItemListActivity.class).putExtra("fragment_name", "inst")).setup();
		ShadowLooper.idleMainLooper();
		ListView messages = (ListView) screen.get().findViewById(R.id.lvDetail);
		tapMessage(messages);
		// Send confirmation is on unless PKEY_INSTANT_SEND_CONFIRM is set to false, so the tap
		// only opens a dialog and sends nothing yet.
		assertNull(lastSent());
		// the screen is left and come back to while the confirmation waits: its list is read anew
		// and drawn again
		screen.pause().resume();
		messages.getAdapter().getView(1, null, messages);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("5550007: On my way", lastSent());

		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(app().getString(R.string.PKEY_INSTANT_SEND_CONFIRM), false).commit();
		// With the confirmation preference off, a tap sends straight away with no dialog.
		tapMessage(messages);
		assertEquals("5550007: On my way", lastSent());
	}

	@Test
	public void deleteModeTakesTheCheckedContact() {
		contact(7, "Bob", "5550007");
		MyDatabase db = new MyDatabase(app());
		db.insertInstantContact(7, "Bob", 0);
		db.insertInstantMessages(7, "5550007", "On my way", 0);
		db.close();
		ItemListActivity a = Robolectric.buildActivity(ItemListActivity.class,
				new Intent(app(), ItemListActivity.class).putExtra("fragment_name", "inst")).setup().get();
		ShadowLooper.idleMainLooper();
		// btTitleDelete switches the screen into delete mode, adding check boxes to the contact
		// gallery and to the message list.
		a.findViewById(R.id.btTitleDelete).performClick();
		Gallery contacts = (Gallery) a.findViewById(R.id.gallery1);
		contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.checkbox1).performClick();
		// a message of the checked contact stays ticked when tapped
		ListView messages = (ListView) a.findViewById(R.id.lvDetail);
		CheckBox message = (CheckBox) messages.getAdapter().getView(0, null, messages).findViewById(R.id.checkbox1);
		message.performClick();
		assertTrue(message.isChecked());
		// btActionButton2 deletes what is ticked, here the checked contact's only message, which
		// leaves instant_msg empty.
		a.findViewById(R.id.btActionButton2).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, rows("instant_msg"));
	}
}
