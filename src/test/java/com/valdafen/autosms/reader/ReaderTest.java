/*
 * Tests of SMS reading aloud: a listed SMS spoken by ReaderService, the older SmsReader screen,
 * automatic reading of new SMS, silence during a call, and the widget switch. The @Before method
 * resets ShadowTextToSpeech, so the last engine instance always belongs to the current test.
 * spoken() completes engine start-up with SUCCESS and returns the last text spoken, or null if no
 * engine was created.
 */
package com.valdafen.autosms.reader;

import static com.valdafen.autosms.TestPhone.app;
import static com.valdafen.autosms.TestPhone.inbox;
import static com.valdafen.autosms.TestPhone.receiveSms;
import static com.valdafen.autosms.TestPhone.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.widget.Gallery;

import com.valdafen.autosms.R;
import com.valdafen.autosms.TestPhone;
import com.valdafen.autosms.main.ItemListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	private SharedPreferences sp;

	@Before
	public void prefs() {
		sp = PreferenceManager.getDefaultSharedPreferences(app());
		ShadowTextToSpeech.reset();
	}

	/** What the text-to-speech engine says once it is up. */
	private static String spoken() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		if (tts == null)
			return null;
		// Nothing is spoken until onInit reports success, so init is completed here before the
		// text is read back.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return shadowOf(tts).getLastSpokenText();
	}

	@Test
	public void listedSmsIsSpokenAndMarkedReadWhenDone() {
		inbox("5551234", "Dinner at 7");
		ItemListActivity a = Robolectric.buildActivity(ItemListActivity.class,
				new Intent(app(), ItemListActivity.class).putExtra("fragment_name", "rdr")).setup().get();
		ShadowLooper.idleMainLooper();
		Gallery gallery = (Gallery) a.findViewById(R.id.gallery1);
		// Tapping the gallery item starts ReaderService, which only runs once runStartedServices
		// is called, and it speaks "sender, body".
		gallery.performItemClick(gallery.getChildAt(0), 0, 0);
		assertFalse(ReaderService.bReadComplete);
		runStartedServices();
		assertEquals("5551234, Dinner at 7", spoken());
		assertTrue(ReaderService.bReaderServiceRunning);
		// The utterance id "sms_read_end" marks the end of reading; finishing it sets the static
		// bReadComplete flag.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getUtteranceProgressListener().onDone("sms_read_end");
		assertTrue(ReaderService.bReadComplete);
	}

	@Test
	public void olderScreenSurvivesNoInboxAndGivesUpOnABrokenSpeechEngine() {
		SmsReader r = Robolectric.buildActivity(SmsReader.class).setup().get();
		ShadowLooper.idleMainLooper();
		// no SMS provider: Read All has nothing to read
		r.findViewById(R.id.btReadAll).performClick();
		// With no SMS inbox, Read All starts no service.
		assertNull(shadowOf(app()).getNextStartedService());

		ShadowActivity.IntentForResult check = shadowOf(r).getNextStartedActivityForResult();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
		// The screen first asks for a voice data check; passing it creates the engine, and an init
		// ERROR then shuts that engine down without asking for the check again.
		shadowOf(r).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.ERROR);
		// the voice data passed its check just now, so it is not checked round again
		assertNull(shadowOf(r).getNextStartedActivityForResult());
		assertTrue(shadowOf(tts).isShutdown());
	}

	@Test
	public void olderScreenContinuesReadingAllOnce() {
		inbox("5551234", "Dinner at 7", "5550002", "Bus is late");
		SmsReader r = Robolectric.buildActivity(SmsReader.class).setup().get();
		ShadowLooper.idleMainLooper();
		r.findViewById(R.id.btReadAll).performClick();
		r.findViewById(R.id.btPause).performClick();
		// Drains every service start queued by Read All, so only the starts caused by the second
		// Pause are left.
		while (shadowOf(app()).getNextStartedService() != null)
			;
		r.findViewById(R.id.btPause).performClick();
		// The second Pause resumes reading with exactly one ReaderService start, and nothing else
		// is queued after it.
		assertEquals(ReaderService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void newSmsIsSpokenOnlyWithAutoReading() {
		receiveSms("5551234", "Running late");
		// Automatic reading is off by default, so an incoming SMS creates no speech.
		assertNull(spoken());
		sp.edit().putBoolean(app().getString(R.string.PKEY_AUTO_READING), true)
				.putString(app().getString(R.string.PKEY_BEFORE_SENDER), "Message from")
				.putString(app().getString(R.string.PKEY_AFTER_SENDER), "saying").commit();
		receiveSms("5551234", "Running late");
		// The spoken text joins PKEY_BEFORE_SENDER, the sender, PKEY_AFTER_SENDER and the body
		// with single spaces.
		assertEquals("Message from 5551234 saying Running late", spoken());
	}

	@Test
	public void nothingIsSpokenDuringACall() {
		sp.edit().putBoolean(app().getString(R.string.PKEY_AUTO_READING), true).commit();
		// With the call state off-hook, an SMS is not read out even though automatic reading is
		// on.
		TestPhone.callState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		receiveSms("5551234", "Running late");
		assertNull(spoken());
	}

	@Test
	public void widgetTapSwitchesAutoReading() {
		AppWidgetManager manager = AppWidgetManager.getInstance(app());
		int id = shadowOf(manager).createWidget(SmsReaderWidget.class, R.layout.widget_reader_layout);
		// A tap on the widget's state image goes through a started service, which flips
		// PKEY_AUTO_READING; a second tap flips it back.
		shadowOf(manager).getViewFor(id).findViewById(R.id.imgWidgetState).performClick();
		runStartedServices();
		assertTrue(sp.getBoolean(app().getString(R.string.PKEY_AUTO_READING), false));
		shadowOf(manager).getViewFor(id).findViewById(R.id.imgWidgetState).performClick();
		runStartedServices();
		assertFalse(sp.getBoolean(app().getString(R.string.PKEY_AUTO_READING), true));
	}
}
