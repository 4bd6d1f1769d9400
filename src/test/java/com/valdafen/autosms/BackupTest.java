/*
 * Robolectric tests for the backup screen of ItemListActivity and its first-start disclaimer. Each
 * test opens the activity with "bkup" as fragment_name. The helpers press the latest dialog's OK,
 * run the started BackupService, wait up to five seconds for its static iState to reach 50, then
 * advance the main looper by three seconds. The tests cover restoring only the ticked parts, a
 * file that is not a backup, deleting while a new backup appears, and both answers to the
 * disclaimer.
 */
package com.valdafen.autosms;

import static com.valdafen.autosms.TestPhone.app;
import static com.valdafen.autosms.TestPhone.rows;
import static com.valdafen.autosms.TestPhone.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.valdafen.autosms.autoreply.fragment.ProfilePrefFragment;
import com.valdafen.autosms.main.ItemListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	private ItemListActivity activity;

	@Before
	public void backupScreen() {
		// setup drives create, start and resume, so the screen is shown before each test.
		activity = Robolectric.buildActivity(ItemListActivity.class,
				new Intent(app(), ItemListActivity.class).putExtra("fragment_name", "bkup")).setup().get();
		ShadowLooper.idleMainLooper();
	}

	private static void okLatestDialog() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Runs the backup service to its end, and the screen's wait for it. */
	private static void serviceDone() throws Exception {
		runStartedServices();
		// The loop polls iState: 100 waits of 50 ms give it up to five seconds, and the assert
		// fails the test if state 50 is not reached.
		for (int i = 0; i < 100 && BackupService.iState != 50; i++)
			Thread.sleep(50);
		assertEquals(50, BackupService.iState);
		// Three seconds of looper time let delayed main-thread work run after the service.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	private static String templates() {
		MyDatabase db = new MyDatabase(app());
		// Ordered by text so the joined string is stable, e.g. "Template A;".
		Cursor c = db.queryMessageTemplate(null, null, null, "msg_txt");
		StringBuilder s = new StringBuilder();
		while (c.moveToNext())
			s.append(c.getString(1)).append(';');
		c.close();
		db.close();
		return s.toString();
	}

	private void restore(String file) throws Exception {
		Spinner files = (Spinner) activity.findViewById(R.id.spnBackFile);
		// When no item matches, the selection stays where it was.
		for (int i = 0; i < files.getCount(); i++)
			if (files.getItemAtPosition(i).toString().equals(file))
				files.setSelection(i);
		activity.findViewById(R.id.btRestore).performClick();
		okLatestDialog();
		serviceDone();
	}

	@Test
	public void backedUpPartsComeBackAndTheOthersStay() throws Exception {
		MyDatabase db = new MyDatabase(app());
		db.insertMessageTemplate("Template A");
		long profile = db.insertProfile(0, "Work", 0, "0", 0, 0, 0, 0);
		db.close();
		Util.newProfile(app(), profile);

		((CheckBox) activity.findViewById(R.id.cbAutoReply)).setChecked(true);
		((CheckBox) activity.findViewById(R.id.cbSchedule)).setChecked(false);
		((CheckBox) activity.findViewById(R.id.cbInstant)).setChecked(false);
		((CheckBox) activity.findViewById(R.id.cbTemplate)).setChecked(true);
		// Only auto reply and templates are ticked, so the backup holds those two parts.
		activity.findViewById(R.id.btBackup).performClick();
		okLatestDialog();
		serviceDone();

		db = new MyDatabase(app());
		// Changes after the backup: the templates are replaced, the profile is removed, and a
		// scheduler row is added that is not in the backup.
		db.deleteAllMessageTemplate();
		db.insertMessageTemplate("Template B");
		ProfilePrefFragment.setRunningProfileOff(app(), profile);
		db.deleteProfile(profile);
		db.insertScheduler(0, 1L, "", "5550001", "Ann", "Hi", "Pending", 0, 0, 0);
		db.close();

		Spinner files = (Spinner) activity.findViewById(R.id.spnBackFile);
		// The spinner lists one file, the backup just made.
		assertEquals(1, files.getCount());
		restore(files.getItemAtPosition(0).toString());
		// The ticked parts return as saved: Template B is gone, the profile and one pref row are
		// back, and the later scheduler row stays.
		assertEquals("Template A;", templates());
		assertEquals(1, rows("profile"));
		assertEquals(1, rows("pref"));
		assertEquals(1, rows("scheduler"));
	}

	@Test
	public void fileThatIsNoBackupChangesNothing() throws Exception {
		MyDatabase db = new MyDatabase(app());
		db.insertMessageTemplate("Template A");
		db.close();
		File dir = new File(Environment.getExternalStorageDirectory(), Consts.AUTO_SMS_DIR);
		dir.mkdirs();
		// A file with the backup prefix in the backup folder, but holding plain text.
		try (FileOutputStream out = new FileOutputStream(new File(dir, "bk_notes.db"))) {
			out.write("these are my notes, not a database".getBytes());
		}
		// Reopening the screen re-reads the folder, so the new file appears in the spinner.
		activity.onItemSelected("bkup");
		ShadowLooper.idleMainLooper();
		restore(((Spinner) activity.findViewById(R.id.spnBackFile)).getItemAtPosition(0).toString());
		// The restore leaves the templates unchanged.
		assertEquals("Template A;", templates());
	}

	@Test
	public void deleteTakesTheTickedFileWhenABackupEndsMeanwhile() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), Consts.AUTO_SMS_DIR);
		dir.mkdirs();
		File old = new File(dir, "bk_old.db");
		old.createNewFile();
		// The older timestamp puts this file after the new backup in the list, so the delete must
		// follow the ticked file, not its position.
		old.setLastModified(System.currentTimeMillis() - 60000);
		activity.findViewById(R.id.btDeleteBkFiles).performClick();
		AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
		// Position 0 is the only file at this point.
		shadowOf(delete).clickOnItem(0);
		// a backup ends while the dialog is open, and lists its newer file first
		activity.findViewById(R.id.btBackup).performClick();
		okLatestDialog();
		serviceDone();
		delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The ticked old file is deleted and the new backup remains as the one file.
		assertFalse(old.exists());
		assertEquals(1, dir.list().length);
	}

	@Test
	public void firstStartShowsDisclaimerAndAgreeSetsUp() {
		AlertDialog disclaimer = null;
		// The disclaimer is the shown dialog that holds the help web view.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.wvHelp) != null)
				disclaimer = (AlertDialog) d;
		disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Agreeing creates at least one profile, opens the profile screen, and shows or moves the
		// sliding menu.
		assertTrue(rows("profile") >= 1);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.details) instanceof ProfilePrefFragment);
		assertTrue(activity.slidingMenu.isVisible() || activity.slidingMenu.getMenuState() != 0);

		// agreed for this version: the next start shows no disclaimer
		assertEquals(1, android.preference.PreferenceManager.getDefaultSharedPreferences(app())
				.getInt(app().getString(R.string.PKEY_VERSION_CODE), 0));
	}

	@Test
	public void disagreeClosesTheApp() {
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.wvHelp) != null)
				((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// After the negative button, the activity is finishing.
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}
}
