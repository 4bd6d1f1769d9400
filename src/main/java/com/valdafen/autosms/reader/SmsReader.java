/*
 * Shows SMS inbox messages one at a time within a chosen date range and reads the current one
 * aloud through ReaderService, with a "read all" mode that walks from the newest message back to
 * the oldest. Each spinner selection runs a new query into cursor c, which the Prev and Next
 * buttons step through and updateUI renders. A read starts ReaderService with "From <sender>,
 * <body>" and then posts runnable r, which polls ReaderService.bReaderServiceRunning every second;
 * when the service ends, checkReadAll moves to the next older message. A text-to-speech engine
 * check runs after each creation, and a passing result is cached in the preferences so later
 * creations skip it.
 */
package com.valdafen.autosms.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;
import com.valdafen.autosms.autoreply.AutoReplyService;
import com.u1aryz.android.lib.newpopupmenu.MenuItem;
import com.u1aryz.android.lib.newpopupmenu.PopupMenu;

import java.util.Calendar;

/**
 * The activity is itself the listener for TTS init, both checkboxes, utterance completion, the
 * overflow button and the popup menu items.
 */
public class SmsReader extends Activity implements TextToSpeech.OnInitListener,
		CompoundButton.OnCheckedChangeListener,
		TextToSpeech.OnUtteranceCompletedListener, View.OnClickListener,
		PopupMenu.OnItemSelectedListener {
	/**
	 * Request code for the TTS data check, matched again in onActivityResult.
	 */
	private static final int MY_DATA_CHECK_CODE = 1;
	Context _context;
	private TextToSpeech mTts;

	EditText etFrom, etMsgReceived;
	Spinner spnReadingSpeed, spnLanguage, spnFilter;

	Button btNext, btPrev, btRead, btStop, btReadAll, btPause;

	CheckBox cbSmsAutoReading, cbCallerIdAutoReading;
	TextView tvTime, tvFilter, tvMessageCount;
	ImageButton btOverFlow;
	/**
	 * Set in onCreate and cleared by the first onResume, so the engine check runs once per
	 * creation rather than on every resume.
	 */
	static private boolean bOnCreate = true;

	PowerManager.WakeLock wl;
	/**
	 * True between onPause and onResume; runnable r only checks the stored call state while this
	 * is set.
	 */
	boolean bPause;

	/**
	 * While true, checkReadAll keeps stepping to older messages after each read finishes.
	 */
	private boolean bReadAll = false;

	private final int SETTINGS = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Util.onActivityCreateSetTheme(this);
		Util.setLocale(getBaseContext());
		setContentView(R.layout.sms_reader_layout);
		_context = this;
		sp = PreferenceManager.getDefaultSharedPreferences(this);

		btRead = (Button) findViewById(R.id.btRead);
		btRead.setOnClickListener(btReadOnClick);

		btReadAll = (Button) findViewById(R.id.btReadAll);
		btReadAll.setOnClickListener(btReadAllOnClick);

		btPause = (Button) findViewById(R.id.btPause);
		btPause.setOnClickListener(btPauseOnClick);
		btPause.setVisibility(View.INVISIBLE);

		btStop = (Button) findViewById(R.id.btStop);
		btStop.setOnClickListener(btStopOnClick);

		btPrev = (Button) findViewById(R.id.btPrev);
		btPrev.setOnClickListener(btPrevOnClick);

		btNext = (Button) findViewById(R.id.btNext);
		btNext.setOnClickListener(btNextOnClick);

		btOverFlow = (ImageButton) findViewById(R.id.btOverFlow);
		btOverFlow.setOnClickListener(this);

		cbSmsAutoReading = (CheckBox) findViewById(R.id.cbSmsAutoRead);
		cbSmsAutoReading.setOnCheckedChangeListener(this);
		// The listener is attached before setChecked, so restoring the saved value also runs
		// onCheckedChanged, which saves the preference again and refreshes the notification and
		// the widget.
		cbSmsAutoReading.setChecked(sp.getBoolean(
				getString(R.string.PKEY_AUTO_READING), false));
		cbCallerIdAutoReading = (CheckBox) findViewById(R.id.cbCallerIdAutoRead);
		cbCallerIdAutoReading.setOnCheckedChangeListener(this);
		cbCallerIdAutoReading.setChecked(sp.getBoolean(
				getString(R.string.PKEY_CALLER_ANNOUNCE), false));

		etMsgReceived = (EditText) findViewById(R.id.etMsgReceived);
		etMsgReceived.setEnabled(true);
		etFrom = (EditText) findViewById(R.id.etFrom);
		etFrom.setEnabled(true);

		tvTime = (TextView) findViewById(R.id.tvTime);

		tvFilter = (TextView) findViewById(R.id.textFilter);
		tvMessageCount = (TextView) findViewById(R.id.textMessage);

		spnFilter = (Spinner) findViewById(R.id.spnFilter);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.msg_filter_array,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnFilter.setAdapter(adapter);
		spnFilter.setOnItemSelectedListener(spnFilerOnItemSelectedListener);

		// Restores the saved filter position; cursor c stays null until the spinner listener runs
		// a query.
		int spnPos = sp.getInt(getString(R.string.PKEY_MSG_FILTER), 0);
		spnFilter.setSelection(spnPos);

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		bOnCreate = true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * A cached pass creates the engine directly, and onInit follows. Otherwise it launches the
	 * platform data check and shows a progress dialog, which onActivityResult or onInit cancels.
	 */
	private void checkTTSEngine() {
		boolean bTTSEngineOK = sp.getBoolean(
				getString(R.string.PKEY_TTS_ENGINE_OK), false);
		if (!bTTSEngineOK) {
			Intent checkIntent = new Intent();
			checkIntent
					.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);

			pDlg = new ProgressDialog(_context);
			pDlg
					.setMessage(getString(R.string.TEXT_CHECKING_TEXT_TO_SPEECH_SUPPORT));
			pDlg.show();
		} else {
			mTts = new TextToSpeech(this, this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (bOnCreate == true) {
			bOnCreate = false;
			checkTTSEngine();
		}
		bPause = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		bPause = true;
	}

	@Override
	public void onDestroy() {
		// Only a service started for "text" is stopped (see stopReaderService); then the engine is
		// stopped and shut down, and the cursor is closed.
		stopReaderService();
		if (mTts != null) {
			// Don't forget to shutdown mTts!
			if (mTts.isSpeaking()) {
				mTts.stop();
			}
			mTts.shutdown();
		}

		if (c != null) {
			c.close();
		}
		super.onDestroy();
	}

	SharedPreferences sp;

	ProgressDialog pDlg = null;

	SmsMessage[] messages = null;

	/**
	 * On a pass, the flag is stored so later creations skip the check, and the engine is created;
	 * the progress dialog stays until onInit cancels it. On failure, the flag is cleared and the
	 * user is offered the install screen.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MY_DATA_CHECK_CODE) {
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				// success, create the TTS instance
				sp.edit().putBoolean(getString(R.string.PKEY_TTS_ENGINE_OK),
						true).commit();
				mTts = new TextToSpeech(this, this);
			} else {
				// missing data, offer to install it
				if (pDlg != null) {
					pDlg.cancel();
				}
				sp.edit().putBoolean(getString(R.string.PKEY_TTS_ENGINE_OK),
						false).commit();
				AlertDialog.Builder alb = new AlertDialog.Builder(this);
				alb.setTitle(getString(R.string.TEXT_INSTALL_TTS_ENGINE));
				alb.setMessage(getString(R.string.TEXT_TTS_ENGINE_NOT_INSTALL_ASK_TO_INSTALL));
				alb.setPositiveButton(getString(R.string.TEXT_Yes),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent installIntent = new Intent();
								installIntent
										.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
								startActivity(installIntent);
							}
						});
				// Choosing No only dismisses; the flag stays false, so the next creation checks
				// again.
				alb.setNegativeButton(getString(R.string.TEXT_No), null);
				alb.show();

			}

		}
	}

	@Override
	public void onInit(int status) {
		// The dialog is dismissed whatever the init status.
		if (pDlg != null) {
			pDlg.cancel();
		}

		// If init fails, the data check runs again with a new progress dialog, and a pass leads back
		// here through onActivityResult; an engine that still fails after a check (pDlg is set once
		// one ran) is given up.
		if (status == TextToSpeech.SUCCESS) {
			// Registers for completion so that an utterance with id "sms_read_end" posts the poll.
			mTts.setOnUtteranceCompletedListener(this);
		} else {
			if (mTts != null)
				mTts.shutdown();
			if (pDlg != null)
				return;
			Intent checkIntent = new Intent();
			checkIntent
					.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);

			pDlg = new ProgressDialog(_context);
			pDlg
					.setMessage(getString(R.string.TEXT_CHECKING_TEXT_TO_SPEECH_SUPPORT));
			pDlg.show();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton cpButton, boolean bChecked) {
		// A local copy of the same default preferences, shadowing the field.
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);

		boolean bShowNoti = sp.getBoolean(
				getString(R.string.PKEY_SHOW_READER_NOTI), false);

		// The two checkboxes are told apart by reference.
		if (((CheckBox) cpButton) == cbSmsAutoReading) {
			if (bChecked) {
				sp.edit().putBoolean(getString(R.string.PKEY_AUTO_READING),
						true).commit();
				// With auto reading on, the notification follows the show-notification preference;
				// with it off, the notification is always hidden.
				if (bShowNoti) {
					SmsReaderSettingPref.showNotification(_context, true);
				} else {
					SmsReaderSettingPref.showNotification(_context, false);
				}
			} else {
				sp.edit().putBoolean(getString(R.string.PKEY_AUTO_READING),
						false).commit();
				// Notification
				SmsReaderSettingPref.showNotification(_context, false);
			}
			// update widget
			Intent i = new Intent(this, SmsReaderUpdateWidgetService.class);
			// Tells the widget service that the change came from this activity.
			i.putExtra("call_from",
					SmsReaderUpdateWidgetService.FROM_ACTIVITY);
			startService(i);

		} else if (((CheckBox) cpButton) == cbCallerIdAutoReading) {
			if (bChecked) {
				sp.edit().putBoolean(getString(R.string.PKEY_CALLER_ANNOUNCE),
						true).commit();
			} else {
				sp.edit().putBoolean(getString(R.string.PKEY_CALLER_ANNOUNCE),
						false).commit();
			}
		}
	}

	/**
	 * Called when an utterance has been spoken. For an utterance to be
	 * completed, either it has finished playing or it has been cancelled (stop
	 * pressed or QUEUE_FLUSH was specified)
	 * 
	 * @param uttId
	 *            The identifier of the utterance, param has been passed to
	 *            speak(String, int, HashMap<String,String>) as an argument.
	 */
	@Override
	public void onUtteranceCompleted(String uttId) {
		// Other utterance ids are ignored. Posting to mHandler runs the poll on the thread that
		// created the handler rather than on the callback's thread.
		if (uttId.equals("sms_read_end")) {
			mHandler.post(r);
		}
	}

	/**
	 * For example, a From field of "555" and a body of "On my way" give TEXT_FROM + "555, On my
	 * way".
	 */
	private String getMessageToRead() {
		return getString(R.string.TEXT_FROM) + etFrom.getText().toString()
				+ ", " + etMsgReceived.getText().toString();
	}

	/**
	 * The "text" action is what stopReaderService checks before it stops the service.
	 */
	private void startReaderService() {
		Intent i = new Intent(_context, ReaderService.class);
		i.putExtra("action", "text");
		i.putExtra("text", getMessageToRead());
		_context.startService(i);
	}

	private void stopReaderService() {
		// Reads the static action of ReaderService, so a service running some other action keeps
		// running.
		if (ReaderService.sAction.equals("text")) {
			Intent i = new Intent(_context, ReaderService.class);
			_context.stopService(i);
		}
	}

	private View.OnClickListener btReadOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// The completion flag is cleared before each start, so checkReadAll sees the result of
			// this read rather than the previous one.
			ReaderService.bReadComplete = false;
			startReaderService();
			// Read, Read All and the filter stay disabled during a read, so the cursor cannot be
			// requeried mid-read.
			enableReadButtons(false);
			// delay checking readerservice

			mHandler.postDelayed(r, 2000);
		}
	};

	private View.OnClickListener btReadAllOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Does nothing without a non-empty result.
			if (c != null && c.getCount() > 0) {
				bReadAll = true;
				// Rows are sorted by ascending date, so the last row is the newest and reading
				// proceeds toward older rows.
				c.moveToLast();
				updateUI();
				btReadOnClick.onClick(null);
				btPause.setVisibility(View.VISIBLE);
			}
		}
	};

	private View.OnClickListener btPauseOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The button label is the pause/continue state: the Pause label means a read-all is in
			// progress.
			if (btPause.getText().equals(getString(R.string.TEXT_PAUSE))) {
				// The pending poll is removed so that it cannot advance to the next message while
				// paused.
				mHandler.removeCallbacks(r);
				stopReaderService();
				bReadAll = false;
				btPause.setText(R.string.TEXT_CONTINUE);
			} else {
				bReadAll = true;
				btPause.setText(getString(R.string.TEXT_PAUSE));
				// This starts the service and posts the poll.
				btReadOnClick.onClick(null);
			}
		}
	};

	private View.OnClickListener btStopOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A pending poll may still run, but it only re-enables the buttons, because bReadAll
			// is now false.
			stopReaderService();
			bReadAll = false;
			enableReadButtons(true);
			btPause.setVisibility(View.INVISIBLE);
		}
	};

	private View.OnClickListener btPrevOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Prev is disabled when there is no cursor or no earlier row.
			if (c == null || !c.moveToPrevious()) {
				btPrev.setEnabled(false);
			} else {
				updateUI();
				btNext.setEnabled(true);
			}
		}
	};

	private View.OnClickListener btNextOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Next is disabled when there is no cursor or no later row.
			if (c == null || !c.moveToNext()) {
				btNext.setEnabled(false);
			} else {
				updateUI();
				btPrev.setEnabled(true);
			}
		}
	};

	AdapterView.OnItemSelectedListener spnFilerOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {

			// Saves the position so that onCreate restores the same filter.
			sp.edit().putInt(getString(R.string.PKEY_MSG_FILTER), pos).commit();

			String selection = null;
			// Midnight today in local time is the base for each date range.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			switch (pos) {
			case 0:
				// calc today
				long startDate = cal.getTimeInMillis();

				selection = "date > " + Long.toString(startDate);
				break;
			case 1:
				// calc date 7 days ago
				cal.add(Calendar.DAY_OF_YEAR, -7);

				startDate = cal.getTimeInMillis();

				selection = "date > " + Long.toString(startDate);
				break;
			case 2:
				// calc date 1 month ago
				cal.add(Calendar.MONTH, -1);

				startDate = cal.getTimeInMillis();

				selection = "date > " + Long.toString(startDate);
				break;
			case 3:
				// Position 3 means no selection, so the whole inbox is returned.
				selection = null;
				break;
			default:
				break;
			}

			String folder = "content://sms/inbox";
			Uri mSmsQueryUri = Uri.parse(folder);
			// updateUI reads these columns by index: 2 is address, 3 is body and 4 is date.
			String columns[] = { "_id", "person", "address", "body", "date",
					"status" };

			String sortOrder = "date ASC";
			// The previous filter's cursor is closed; onDestroy closes the last one.
			if (c != null)
				c.close();
			c = parent.getContext().getContentResolver()
					.query(mSmsQueryUri, columns, selection, null, sortOrder);
			// With results, the cursor starts on the newest row, so only Prev is enabled; an empty
			// result leaves the buttons as they were.
			if (c != null && c.getCount() > 0) {
				c.moveToLast();
				btPrev.setEnabled(true);
				btNext.setEnabled(false);
			}

			updateUI();

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};

	Cursor c = null;
	Handler mHandler = new Handler();
	/**
	 * The poll. While the activity is paused and the stored call state is not idle, a read-all is
	 * paused and a single read is stopped. Otherwise, once the service has stopped, the buttons
	 * are re-enabled and read-all continues; while the service is running, the poll reschedules
	 * itself.
	 */
	private Runnable r = new Runnable() {

		@Override
		public void run() {
			if (bPause) {
				String sPrevCallState = sp
						.getString("prev_call_state", TelephonyManager.EXTRA_STATE_IDLE);

				if (!sPrevCallState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
					if (bReadAll) {
						btPauseOnClick.onClick(null);
					} else {
						btStopOnClick.onClick(null);
					}
					return;
				}
			}

			if (ReaderService.bReaderServiceRunning == false) {
				enableReadButtons(true);
				checkReadAll();
			} else {
				mHandler.postDelayed(r, 1000);
			}

		}
	};

	/**
	 * With no cursor or no rows, it shows placeholder text and zero counts; otherwise it renders
	 * the current row.
	 */
	private void updateUI() {
		if (c == null || c.getCount() == 0) {
			tvTime.setText(getString(R.string.TEXT_UNKNOWN));
			etFrom.setText(getString(R.string.TEXT_UNKNOWN));
			etMsgReceived.setText(getString(R.string.TEXT_NO_MESSAGE));
			tvFilter.setText(getString(R.string.TEXT_MESSAGE_FILTER)
					+ " (0 message)");
			tvMessageCount.setText(getString(R.string.TEXT_Message)
					+ "(0/0)");
			return;
		}
		tvTime.setText(Util.getDateTimeString(this, c.getLong(4), false));

		// Looks up the contact for the sender address and shows element 1 of the result.
		String from[] = AutoReplyService.getContactId_Name(_context, c
				.getString(2));
		etFrom.setText(from[1]);

		etMsgReceived.setText(c.getString(3));

		tvFilter.setText(getString(R.string.TEXT_MESSAGE_FILTER) + " ("
				+ c.getCount() + " " + getString(R.string.TEXT_MESSAGES) + ")");
		// Cursor positions start at 0, so the third of ten rows shows "(3/10)".
		int curPos = c.getPosition() + 1;
		tvMessageCount.setText(getString(R.string.TEXT_Message)
				+ " (" + curPos + "/" + c.getCount() + ")");
	}

	private void enableReadButtons(boolean bEnabled) {
		btRead.setEnabled(bEnabled);
		btReadAll.setEnabled(bEnabled);
		spnFilter.setEnabled(bEnabled);
	}

	/**
	 * After a completed read, it moves one row older and reads that row, or stops at the oldest
	 * row. If the read did not complete, the same row is read again.
	 */
	private void checkReadAll() {
		if (bReadAll && c != null && !c.isClosed()) {
			if (ReaderService.bReadComplete) {
				if (c.moveToPrevious()) {
					updateUI();
					btReadOnClick.onClick(null);
				} else {
					btStopOnClick.onClick(null);
				}
			} else {
				btReadOnClick.onClick(null);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btOverFlow) {
			// The settings entry is added under 0, which matches case 0 in onItemSelected.
			PopupMenu menu = new PopupMenu(this, Util.iPopMenuPanelBgIndex);
			menu.setOnItemSelectedListener(this);

			menu
					.add(0, R.string.TEXT_SETTING)
					.setIcon(
							getResources().getDrawable(
									R.drawable.ic_menu_preferences));
			menu.show(null, 0);
		}

	}

	@Override
	public void onItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Opens the reader settings screen.
		case 0:
			Intent intent = new Intent(this, SmsReaderSettingPref.class);
			startActivity(intent);
			break;
		}

	}

}
