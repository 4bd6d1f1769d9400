/*
 * Robolectric tests of SMS forwarding and of contact groups. The tests open the real
 * ItemListActivity on the "fwd" screen, write the forwarding preferences directly, deliver SMS or
 * MMS through TestPhone, and then check the text sent, the rows in fwd_history and the group
 * tables. The @Before method builds a fresh activity before every test. tapRow clicks a row and
 * then drains the main looper, so work posted by the click has run before anything is asserted.
 */
package com.valdafen.autosms.forwarder;

import static com.valdafen.autosms.TestPhone.app;
import static com.valdafen.autosms.TestPhone.lastSent;
import static com.valdafen.autosms.TestPhone.receiveSms;
import static com.valdafen.autosms.TestPhone.rows;
import static com.valdafen.autosms.TestPhone.withSms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.valdafen.autosms.MultiContactsPicker;
import com.valdafen.autosms.MyDatabase;
import com.valdafen.autosms.R;
import com.valdafen.autosms.TestPhone;
import com.valdafen.autosms.main.ItemListActivity;
import com.valdafen.autosms.template.GroupDetailAdd;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ForwardTest {

	private ItemListActivity activity;
	private SharedPreferences sp;

	@Before
	public void forwardScreen() {
		withSms();
		sp = PreferenceManager.getDefaultSharedPreferences(app());
		// The "fragment_name" extra chooses which detail screen the activity shows on start; "fwd"
		// is the forwarding screen that tapRow works on.
		activity = Robolectric.buildActivity(ItemListActivity.class,
				new Intent(app(), ItemListActivity.class).putExtra("fragment_name", "fwd")).setup().get();
	}

	/** Taps the row of the forwarding screen at that position. */
	private void tapRow(int position) {
		ListView lv = (ListView) activity.findViewById(R.id.listView1);
		// A fresh row view is built with no convertView, and its rlPrefItem is clicked, so the
		// click runs whatever listener the adapter attached to that row.
		lv.getAdapter().getView(position, null, lv).findViewById(R.id.rlPrefItem).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void onForwardsToEachNumberWithTheSender() {
		sp.edit().putString(app().getString(R.string.PKEY_FORWARD_NUM), "5550001, 5550002").commit();
		// Row 1 is the on/off switch: turning it on sets PKEY_FORWARD_SMS and posts notification
		// id 3.
		tapRow(1);
		assertTrue(sp.getBoolean(app().getString(R.string.PKEY_FORWARD_SMS), false));
		assertNotNull(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3));

		receiveSms("5551234", "Meeting at 3");
		// The forward list "5550001, 5550002" is split and trimmed, and each number gets "sender:
		// text". The last send goes to 5550002, yet fwd_history gains one row per incoming SMS,
		// not one per target.
		assertEquals("5550002: 5551234: Meeting at 3", lastSent());
		assertEquals(1, rows("fwd_history"));

		// A second tap on the same row switches forwarding off, so the next SMS sends nothing and
		// adds no history row.
		tapRow(1);
		receiveSms("5551234", "Another");
		assertNull(lastSent());
		assertEquals(1, rows("fwd_history"));
	}

	@Test
	public void mmsSinceTheMarkIsForwardedOnce() {
		sp.edit().putString(app().getString(R.string.PKEY_FORWARD_NUM), "5550001").commit();
		tapRow(1);
		// An MMS with id 5 newer than the stored mark is forwarded alongside the SMS that arrives
		// next, giving two history rows, and pkey_fwd_lastMmsId moves to 5.
		TestPhone.mms(5, "5552222", "Photo of the car");
		receiveSms("5551234", "Look at the MMS");
		assertEquals(2, rows("fwd_history"));
		assertEquals(5, sp.getLong("pkey_fwd_lastMmsId", 0));
		// the mark has moved on: the next SMS is forwarded alone
		receiveSms("5551234", "Again");
		assertEquals(3, rows("fwd_history"));
	}

	@Test
	public void senderOutsideTheGroupIsNotForwarded() {
		MyDatabase db = new MyDatabase(app());
		long group = db.insertGroup("Boss");
		db.insertGroupDetail(group, "Boss", "5557777", 0, 0, 0);
		db.close();
		sp.edit().putString(app().getString(R.string.PKEY_FORWARD_NUM), "5550001")
				.putString(app().getString(R.string.PKEY_FORWARD_LIST), Long.toString(group)).commit();
		tapRow(1);
		receiveSms("5551234", "Hi");
		assertNull(lastSent());
		receiveSms("5557777", "Call me");
		assertEquals("5550001: 5557777: Call me", lastSent());
	}

	@Test
	public void pickedNumbersLandInTheForwardNumberField() {
		sp.edit().putString(app().getString(R.string.PKEY_FORWARD_NUM), "5550001").commit();
		// Row 3 opens the dialog for editing the forward numbers; its contacts button starts
		// MultiContactsPicker for a result.
		tapRow(3);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.findViewById(R.id.imgBtContacts).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MultiContactsPicker.class.getName(), pick.getComponent().getClassName());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("Names", new ArrayList<>(Arrays.asList("5550002", "5550003"))));
		EditText field = (EditText) d.findViewById(R.id.etFwdNumbers);
		// Each picked entry from the "Names" extra is appended with ", " after it: "5550001" plus
		// two picks gives "5550001, 5550002, 5550003, ", trailing separator included.
		assertEquals("5550001, 5550002, 5550003, ", field.getText().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The positive button stores the field text unchanged, trailing ", " and all.
		assertEquals("5550001, 5550002, 5550003, ", sp.getString(app().getString(R.string.PKEY_FORWARD_NUM), ""));
	}

	@Test
	public void importedContactGroupKeepsItsMembersNames() {
		// On the group screen, btTitleSort opens a list of phone contact groups, and choosing item
		// 0 imports its members; the stored number loses its dashes ("555-0007" becomes "5550007")
		// while the name is kept.
		TestPhone.contactInGroup(7, "Ann Lee", "555-0007", "Family");
		activity.onItemSelected("grptpl");
		ShadowLooper.idleMainLooper();
		activity.findViewById(R.id.btTitleSort).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(d).clickOnItem(0);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		MyDatabase db = new MyDatabase(app());
		Cursor c = db.queryGroupDetail(null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Ann Lee", c.getString(2));
		assertEquals("5550007", c.getString(3));
		c.close();
		db.close();
	}

	@Test
	public void groupMadeInItsScreenGetsAndLosesMembers() {
		activity.onItemSelected("grptpl");
		ShadowLooper.idleMainLooper();
		// btTitleAdd asks for a group name; "Team" becomes the only group row, and clicking its
		// text opens GroupDetailAdd with the group id in "extra_group_id".
		activity.findViewById(R.id.btTitleAdd).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.etMyCustPrefText)).setText("Team");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ListView groups = (ListView) activity.findViewById(R.id.lvMsgTemplate);
		assertEquals(1, groups.getAdapter().getCount());
		groups.getAdapter().getView(0, null, groups).findViewById(R.id.RL_Text).performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(GroupDetailAdd.class.getName(), open.getComponent().getClassName());

		GroupDetailAdd detail = Robolectric.buildActivity(GroupDetailAdd.class, open).setup().get();
		detail.findViewById(R.id.btAdd).performClick();
		Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
		shadowOf(detail).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("Names", new ArrayList<>(Arrays.asList("5550002", "5550003"))));
		// Each entry returned by the picker becomes one member, so two names give two rows.
		assertEquals(2, detail.getListAdapter().getCount());
		ListView members = detail.getListView();
		// Clicking a member asks for confirmation; its positive button removes that member both
		// from the list and from the database count read below.
		members.performItemClick(null, 0, members.getAdapter().getItemId(0));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, detail.getListAdapter().getCount());
		MyDatabase db = new MyDatabase(app());
		long group = ((Long) open.getExtras().get("extra_group_id"));
		assertEquals(1, db.getGroupDetailCount(group));
		db.close();
	}
}
