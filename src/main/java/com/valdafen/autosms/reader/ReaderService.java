/*
 * Each start first decides whether to speak, then sets the music volume. It then either creates
 * the speech engine, whose onInit does the speaking, or speaks at once when the engine already
 * exists. The static flags let other code see whether a read is running and of which kind. A
 * finished or failed utterance, or an engine that fails to start, stops the service. onDestroy
 * shuts the engine down, puts the saved volume back and clears the flags.
 */
package com.valdafen.autosms.reader;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.TelephonyManager;

import com.valdafen.autosms.R;

/**
 * Speaks the "text" extra with text-to-speech ("action" "text" for a read from the screens,
 * "sms" for a new SMS, "caller" for a ringing caller), at the reader's own volume unless the media
 * volume is chosen, and ends when done. Nothing is spoken during a call, but a caller's name.
 */
public class ReaderService extends Service implements TextToSpeech.OnInitListener {

	/**
	 * Set to the current action only after the call check passes, and reset to "" in onDestroy.
	 */
	public static String sAction = "";
	public static boolean bReaderServiceRunning = false;
	public static boolean bReadComplete = true;

	private TextToSpeech tts;
	private String text;
	private int savedVolume = -1;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String action = intent == null ? null : intent.getStringExtra("action");
		// A call counts as under way when the stored call state is anything but idle; with no
		// stored state it is taken as idle.
		boolean inCall = !sp.getString("prev_call_state", TelephonyManager.EXTRA_STATE_IDLE).equals(TelephonyManager.EXTRA_STATE_IDLE);
		// During a call only "caller" gets through, and a missing action always stops the service.
		if (action == null || inCall && !action.equals("caller")) {
			stopSelf();
			return START_NOT_STICKY;
		}
		bReaderServiceRunning = true;
		sAction = action;
		text = intent.getStringExtra("text");
		// Unless media volume is chosen, the music volume is saved and then set to the reader
		// volume; with no stored reader volume it stays as it was.
		if (!sp.getBoolean(getString(R.string.PKEY_USE_MEDIA_VOLUME), false)) {
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			savedVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			am.setStreamVolume(AudioManager.STREAM_MUSIC, sp.getInt(getString(R.string.PKEY_READER_VOLUME), savedVolume), 0);
		}
		// The engine is created once per service life, and a later start reuses it and speaks at
		// once.
		if (tts == null)
			tts = new TextToSpeech(this, this);
		else
			speak();
		return START_NOT_STICKY;
	}

	@Override
	public void onInit(int status) {
		if (status != TextToSpeech.SUCCESS) {
			stopSelf();
			return;
		}
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {
			}

			@Override
			public void onDone(String utteranceId) {
				bReadComplete = true;
				stopSelf();
			}

			@Override
			public void onError(String utteranceId) {
				stopSelf();
			}
		});
		speak();
	}

	private void speak() {
		Bundle params = new Bundle();
		// Speech goes to the music stream, the same stream whose volume was set above.
		params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
		// New SMS texts queue behind the one being read, while the other actions cut off what is
		// playing; every utterance uses the same id.
		tts.speak(text, sAction.equals("sms") ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH, params, "sms_read_end");
	}

	@Override
	public void onDestroy() {
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		// -1 means the volume was never changed, so it is restored only when this service set it.
		if (savedVolume != -1)
			((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
		bReaderServiceRunning = false;
		sAction = "";
		super.onDestroy();
	}
}
