/*
 * Tests of the main screen: the menu list, the licence dialog shown on start, switching the detail
 * fragment, message templates added, edited and deleted, and Back while in delete mode. Every
 * action goes through start, click or clickMenuRow, and each of these drains the main looper
 * before returning. current reads whichever fragment sits in R.id.details.
 */
package com.valdafen.autosms.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valdafen.autosms.R;
import com.valdafen.autosms.diagnosis.fragment.DiagnosisFragment;
import com.valdafen.autosms.main.dummy.DummyContent;
import com.valdafen.autosms.template.fragment.MessageTemplateFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ItemListActivityTest {

	/**
	 * A null fragment leaves out the "fragment_name" extra, so the activity opens on its own
	 * default screen.
	 */
	static ItemListActivity start(String fragment) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ItemListActivity.class);
		if (fragment != null)
			i.putExtra("fragment_name", fragment);
		ItemListActivity a = Robolectric.buildActivity(ItemListActivity.class, i).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	static void click(ItemListActivity a, int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void clickMenuRow(ItemListActivity a, String id) {
		ListView menu = (ListView) a.findViewById(R.id.item_list).findViewById(android.R.id.list);
		// Finds the menu position whose DummyContent id matches and clicks that row, which relies
		// on the adapter listing ITEMS in the same order; if no id matches, nothing is clicked.
		for (int pos = 0; pos < DummyContent.ITEMS.size(); pos++)
			if (DummyContent.ITEMS.get(pos).id.equals(id))
				menu.getAdapter().getView(pos, null, menu).findViewById(R.id.itemLayout).performClick();
		ShadowLooper.idleMainLooper();
	}

	static Object current(ItemListActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.details);
	}

	@Test
	public void startShowsMenuLicenceDialogAndPickedScreen() {
		ItemListActivity a = start(null);
		ListView menu = (ListView) a.findViewById(R.id.item_list).findViewById(android.R.id.list);
		assertTrue(menu.getAdapter().getCount() >= 3);
		assertNotNull(DummyContent.ITEM_MAP.get("diag"));

		// A licence dialog with a btBuy button is already showing right after start.
		Dialog licence = ShadowDialog.getLatestDialog();
		assertTrue(licence.isShowing());
		assertNotNull(licence.findViewById(R.id.btBuy));

		clickMenuRow(a, "diag");
		assertTrue(current(a) instanceof DiagnosisFragment);
		assertEquals(a.getString(R.string.TEXT_DIAGNOSIS), ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
		// the diagnosis screen has no add button; the template screen has
		assertEquals(View.GONE, a.findViewById(R.id.btTitleAdd).getVisibility());
		ListView list = (ListView) a.findViewById(R.id.listView1);
		// since Android 4.4 only the default SMS app can take an SMS away, so nothing conflicts
		assertEquals(0, list.getAdapter().getCount());
	}

	private static AlertDialog typeInDialog(String text) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.etMyCustPrefText)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return d;
	}

	private static ListView templates(ItemListActivity a) {
		ListView lv = (ListView) a.findViewById(R.id.lvMsgTemplate);
		// The list is measured and laid out at 480 by 800 so it has a size before its rows are
		// read.
		lv.measure(0, 0);
		lv.layout(0, 0, 480, 800);
		return lv;
	}

	private static View row(ListView lv, int pos) {
		return lv.getAdapter().getView(pos, null, lv);
	}

	@Test
	public void messageTemplateAddEditDelete() {
		ItemListActivity a = start("msgtpl");
		assertTrue(current(a) instanceof MessageTemplateFragment);
		click(a, R.id.btTitleAdd);
		typeInDialog("On my way");
		ListView lv = templates(a);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("On my way", ((TextView) row(lv, 0).findViewById(R.id.text1)).getText().toString());

		row(lv, 0).findViewById(R.id.messageitemLayout).performClick();
		ShadowLooper.idleMainLooper();
		// the edit dialog belongs to the screen's window
		assertNotNull(ShadowDialog.getLatestDialog().getWindow().getAttributes().token);
		typeInDialog("Running late");
		lv = templates(a);
		assertEquals("Running late", ((TextView) row(lv, 0).findViewById(R.id.text1)).getText().toString());

		click(a, R.id.btTitleDelete);
		assertEquals(View.VISIBLE, a.findViewById(R.id.llDeleteBar).getVisibility());
		CheckBox cb = (CheckBox) row(templates(a), 0).findViewById(R.id.checkbox1);
		cb.performClick();
		// The delete button's label counts the ticked rows: one tick gives "Delete 1".
		assertEquals(a.getString(R.string.TEXT_Delete) + " 1", a.btActionButton2.getText().toString());
		click(a, R.id.btActionButton2);
		assertEquals(0, templates(a).getAdapter().getCount());
		// After deleting, the screen leaves delete mode and shows the main title bar again.
		assertEquals(View.VISIBLE, a.findViewById(R.id.llMainTitle).getVisibility());
	}

	@Test
	public void backLeavesDeleteModeFirst() {
		ItemListActivity a = start("msgtpl");
		click(a, R.id.btTitleDelete);
		// The first Back only leaves delete mode; the second one finishes the activity.
		a.onBackPressed();
		assertEquals(View.VISIBLE, a.findViewById(R.id.llMainTitle).getVisibility());
		assertTrue(!a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}
}
