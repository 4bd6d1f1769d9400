/*
 * Drives the app's older screens through clicks on MainActivity, its overflow dialogs and the
 * profile list. It then checks the activities started, the saved preferences, the database rows
 * and the alarms that result. Dialog choices go through pick, which taps a position in the latest
 * dialog and lets posted work finish before the next check. MyDatabase.HISTORY_TABLE_NAME is a
 * static that other tests also read, so a test that switches it sets it back to "history".
 */
package com.valdafen.autosms;

import static com.valdafen.autosms.TestPhone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.valdafen.autosms.autoreply.AutoReplyPrefProfile;
import com.valdafen.autosms.autoreply.AutoReplyTabFragActivity;
import com.valdafen.autosms.forwarder.ForwarderTab;
import com.valdafen.autosms.instant.InstantMessage;
import com.valdafen.autosms.reader.SmsReader;
import com.valdafen.autosms.scheduler.ScheduleTabFragActivity;
import com.valdafen.autosms.template.TemplateTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

	/**
	 * Taps the item at that position in the most recently shown AlertDialog, then idles the main
	 * looper so whatever the click posts has run before the caller checks anything.
	 */
	private static void pick(int item) {
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void eachButtonOpensItsScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// buttons and screens are parallel arrays: buttons[i] must start screens[i], so both need
		// the same order and length.
		int[] buttons = { R.id.btSetup, R.id.btForward, R.id.btTemplate, R.id.btScheduler, R.id.btSmsReader, R.id.btInstantSms };
		Class<?>[] screens = { AutoReplyTabFragActivity.class, ForwarderTab.class, TemplateTab.class, ScheduleTabFragActivity.class,
				SmsReader.class, InstantMessage.class };
		for (int i = 0; i < buttons.length; i++) {
			// getNextStartedActivity takes the intent off the queue, so each pass reads only the
			// activity its own button started.
			main.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			// Robolectric's TabHost makes no tab views, so the two tab screens can't be shown here
			if (screens[i] != ForwarderTab.class && screens[i] != TemplateTab.class)
				assertTrue(!Robolectric.buildActivity(screens[i].asSubclass(Activity.class), started).setup().get().isFinishing());
		}
	}

	@Test
	public void themeAndLanguageAreSavedAndAppliedOnRestart() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The overflow button opens a list dialog; the positions passed to pick below follow that
		// dialog's item order, so reordering its entries changes which choice each pick makes.
		main.findViewById(R.id.btOverFlow).performClick();
		pick(3); // Theme
		pick(2); // Pink
		// The theme is stored as the chosen position as a string, so position 2 (pink) is saved as
		// "2".
		assertEquals("2", PreferenceManager.getDefaultSharedPreferences(app()).getString("pkey_theme", ""));
		// Choosing a theme restarts MainActivity; replaying that intent in a new activity makes
		// its startup read the saved theme and set the tab drawable.
		Intent restart = shadowOf(main).getNextStartedActivity();
		Robolectric.buildActivity(MainActivity.class, restart).setup();
		assertEquals(R.drawable.tab_bg_pink, Util.iTabDrawbleResource);

		// A new MainActivity opens the same overflow list for the language part, where position 2
		// is Language.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btOverFlow).performClick();
		pick(2); // Language
		pick(2); // German
		assertEquals("de", PreferenceManager.getDefaultSharedPreferences(app()).getString(app().getString(R.string.PKEY_LOCALE), ""));
		// The restarted activity must come up with the German locale that was saved under
		// PKEY_LOCALE.
		MainActivity restarted = Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("de", restarted.getResources().getConfiguration().locale.getLanguage());
	}

	@Test
	public void forwarderTabHistoryListsForwards() {
		// The rows go into the forward table because insertHistory follows this static, and the
		// static is set back to "history" before the screen opens.
		MyDatabase.HISTORY_TABLE_NAME = MyDatabase.FORWARD_HISTORY_TABLE_NAME;
		MyDatabase db = new MyDatabase(app());
		db.insertHistory(0, "Ann", Long.toString(System.currentTimeMillis()));
		db.insertHistory(0, "Bob", Long.toString(System.currentTimeMillis()));
		db.close();
		MyDatabase.HISTORY_TABLE_NAME = "history";
		// the history tab of the forwarder screen
		History history = Robolectric.buildActivity(History.class,
				new Intent(app(), History.class).putExtra(History.EXTRA_HISTROY_TABLE_NAME, "fwd_history")).setup().get();
		// Two rows were inserted, so two list entries are expected.
		assertEquals(2, ((ListView) history.findViewById(R.id.listView1)).getAdapter().getCount());
	}

	@Test
	public void profileSwitchedOnInTheOldScreenSetsItsAlarms() {
		MyDatabase db = new MyDatabase(app());
		long id = db.insertProfile(0, "Work", 0, "0", 0, 0, 0, 0);
		db.close();
		Util.newProfile(app(), id);
		AutoReplyPrefProfile old = Robolectric.buildActivity(AutoReplyPrefProfile.class).setup().get();
		ListView lv = (ListView) old.findViewById(R.id.lvProfile);
		// The ListView has no window here, so it is measured and laid out by hand at 480 by 800;
		// without this it has no child views and getChildAt(0) returns nothing.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		// Toggling the first row's switch schedules the profile's alarms; idling lets that work
		// run.
		lv.getChildAt(0).findViewById(R.id.tbOnOff).performClick();
		ShadowLooper.idleMainLooper();
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// The next scheduled alarm's PendingIntent must carry the start action and this profile's
		// id.
		Intent start = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals("com.valdafen.autosms.autoreply.START_BG_SERVICE", start.getAction());
		assertEquals(id, start.getLongExtra("profile_id", -1));

		// a row tap opens the row's popup, whose Delete deletes that profile
		lv.layout(0, 0, 480, 800);
		// Tapping the row itself opens its popup, where position 2 is Delete.
		lv.getChildAt(0).findViewById(R.id.RelativeLayout1).performClick();
		pick(2);
		// The only profile was deleted, so the table is empty.
		assertEquals(0, TestPhone.rows("profile"));
	}
}
