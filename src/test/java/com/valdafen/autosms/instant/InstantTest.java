package com.valdafen.autosms.instant;

import static com.valdafen.autosms.TestPhone.app;
import static com.valdafen.autosms.TestPhone.contact;
import static com.valdafen.autosms.TestPhone.lastSent;
import static com.valdafen.autosms.TestPhone.withSms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InstantTest {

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
		InstantMessageInput input = Robolectric.buildActivity(InstantMessageInput.class, new Intent(app(), InstantMessageInput.class)
				.putExtra("contactId", 7L).putStringArrayListExtra("numbers", new ArrayList<>(Arrays.asList("5550007")))).setup().get();
		((EditText) input.findViewById(R.id.etMsg)).setText("On my way");
		input.findViewById(R.id.btSave).performClick();
		assertTrue(input.isFinishing());

		ItemListActivity a = Robolectric.buildActivity(ItemListActivity.class,
				new Intent(app(), ItemListActivity.class).putExtra("fragment_name", "inst")).setup().get();
		ShadowLooper.idleMainLooper();
		ListView messages = (ListView) a.findViewById(R.id.lvDetail);
		tapMessage(messages);
		assertNull(lastSent());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("5550007: On my way", lastSent());

		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(app().getString(R.string.PKEY_INSTANT_SEND_CONFIRM), false).commit();
		tapMessage(messages);
		assertEquals("5550007: On my way", lastSent());
	}
}
