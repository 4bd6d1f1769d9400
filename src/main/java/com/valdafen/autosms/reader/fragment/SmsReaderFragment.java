/*
 * Screen for reading SMS inbox messages aloud and for setting the reader's options, all stored in
 * the default shared preferences. The filter spinner saves its position, queries the inbox for
 * that date range in ascending date order, and shows the rows in a gallery over that cursor,
 * selecting the newest. Tapping the gallery starts or stops ReaderService with the selected
 * message's text. A Handler polls that service's static flags, and when a reading ends,
 * checkReadAll steps to the next older message until the first one is reached. The toggles and
 * volume controls write preferences, and switching auto-reading also starts
 * SmsReaderUpdateWidgetService so the widget matches.
 */
package com.valdafen.autosms.reader.fragment;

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
import android.support.v4.app.Fragment;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;
import com.valdafen.autosms.autoreply.AutoReplyService;
import com.valdafen.autosms.main.ItemListActivity;
import com.valdafen.autosms.reader.ReaderService;
import com.valdafen.autosms.reader.SmsReaderSettingPref;
import com.valdafen.autosms.reader.SmsReaderUpdateWidgetService;

import java.util.Calendar;

public class SmsReaderFragment extends Fragment 
							   implements CompoundButton.OnCheckedChangeListener, TextToSpeech.OnInitListener, 
							   ItemListActivity.OnOverFlowButtonClickListener  {
	/**
	 * Request code that ties the text-to-speech data check to its result in onActivityResult.
	 */
	private static final int MY_DATA_CHECK_CODE = 1;
	
	private Activity mActivity;
	private Context ct;
	private SharedPreferences sp;
	private View readerView;
	private TextToSpeech mTts;
	private ImageView imgPlayPause;
	boolean bPause;
	private static boolean bOnCreate = true;
	/**
	 * Width given to each gallery page, so one message fills the visible pane.
	 */
	private int iScreenWidth;
	/**
	 * True while a read-all pass runs; checkReadAll advances only while it is set.
	 */
	private boolean bReadAll = false;
	ProgressDialog pDlg = null;
	private AudioManager am; 
	
	ToggleButton tbSmsAutoReading;
	ToggleButton tbCallerIdAutoReading;
	TextView tvMessageCount;
	TextView tvFrom;
	TextView tvMessage;
	TextView tvTime;
	TextView tvFilter;
	SeekBar seekbarVolume;
	CheckBox cbSetVolume;
	SmsMessage[] messages = null;
	
    Gallery galleryView;
    Spinner spnLanguage;
    Spinner spnFilter;
    Spinner spnReadingSpeed;    
    
    /**
     * Cursor over the current filter's inbox rows, shared with the gallery's adapter; each new
     * filter replaces it and onDestroy closes the last one.
     */
    Cursor c = null;
	PowerManager.WakeLock wl;
	
	Spinner.OnItemSelectedListener spnFilerOnItemSelectedListener = new Spinner.OnItemSelectedListener()
    {
      	@Override
 		public void onItemSelected(AdapterView<?> parent, View view, int pos,
 				long id) {
 			sp.edit().putInt(getString(R.string.PKEY_MSG_FILTER), pos).commit();
 			
 			// Start of today, with hour, minute and second set to 0.
 			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
	    	cal.set(Calendar.HOUR_OF_DAY, 0);
	    	long startDate;

	    	String selection = null;
 			// pos 0 keeps messages since today's midnight, 1 goes 7 days back from it, and 2 goes
 			// one month back; any other pos leaves selection null, so the whole inbox is returned.
 			// For example, with midnight at T, pos 1 gives "date > " followed by T minus 7 days in
 			// milliseconds.
 			switch(pos) {
 				case 0:
 					startDate = cal.getTimeInMillis();
 					selection = "date > " + Long.toString(startDate);
 					break;
 					
 				case 1:
 					cal.add(Calendar.DAY_OF_YEAR, -7); 
 					startDate = cal.getTimeInMillis();
 					selection = "date > " + Long.toString(startDate);
 					break;
 				case 2:
 					cal.add(Calendar.MONTH, -1); 
 					startDate = cal.getTimeInMillis();
 					selection = "date > " + Long.toString(startDate);
 					break;
 		     }
						
			String folder = "content://sms/inbox";
			Uri mSmsQueryUri = Uri.parse(folder);
			String[] columns = new String[] { "_id", "person", "address", "body", "date", "status" };
			// Ascending order puts the newest message last, which is why the last position is
			// selected below.
			String sortOrder = "date ASC";
    		// The previous filter's cursor is closed; onDestroy closes the last one.
    		if (c != null)
    			c.close();
    		c = parent.getContext().getContentResolver().query(mSmsQueryUri, columns, selection, null, sortOrder);
    		// A cursor with no rows is treated like no cursor: the adapter then shows one
    		// placeholder page whose item is null, which other methods detect through
    		// getItemAtPosition(0).
    		if (c!= null && c.getCount() > 0) {
    			updateMessageCount();
    			galleryView.setAdapter(new GalleryAdapter(ct, c));
    			galleryView.setOnItemClickListener(galleryItemClickListener);
				galleryView.setOnItemSelectedListener(galleryItemSelectedListener);
				galleryView.setSelection(c.getCount()-1);
    			imgPlayPause.setVisibility(View.VISIBLE);
    		} else {
    			galleryView.setAdapter(new GalleryAdapter(ct, null));
    			imgPlayPause.setVisibility(View.GONE);
    			updateMessageCount();
    		}		
 		}
      	
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	};
     
    /**
     * Any tap toggles reading of the gallery's selected item, chosen by whether ReaderService
     * reports itself running, not by which page was tapped.
     */
    public AdapterView.OnItemClickListener galleryItemClickListener = new AdapterView.OnItemClickListener() {    	
        @Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	// The empty placeholder returns null, so tapping it does nothing.
        	if (galleryView.getItemAtPosition(0) != null) {
	            if (! ReaderService.bReaderServiceRunning) {
	           	    ReaderService.bReadComplete = false;
	           	    bReadAll = true;
	           	    startReaderService();
	           	    // The poller first runs after 2 seconds, then reposts itself each second while
	           	    // the service runs.
	           	    mHandler.postDelayed(r, 2000);	   
	           	    imgPlayPause.setImageResource(R.drawable.ic_media_pause);
	           	    Util.AutoLog("Reader Start");
	            }
	            else {
	            	stopReaderService();
	            	bReadAll = false;
	            	// Marking the reading complete tells the selection listener and the poller
	            	// that nothing is playing.
	            	ReaderService.bReadComplete = true;
	            	imgPlayPause.setImageResource(R.drawable.ic_media_play);
	            	Util.AutoLog("Reader Stop");
	            }
        	}
        }	    
    };
    
    /**
     * Position that checkReadAll moves to; it lets the selection listener tell that move apart
     * from a user's swipe.
     */
    int currentSelection = -1;
    public AdapterView.OnItemSelectedListener galleryItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (galleryView.getItemAtPosition(0) != null) {
				// Selecting any other item during a reading stops it and ends read-all;
				// reselecting the position checkReadAll chose lets it continue.
				if (! ReaderService.bReadComplete) {
					if (currentSelection != position) {
						stopReaderService();
		            	bReadAll = false;
		            	ReaderService.bReadComplete = true;
		            	imgPlayPause.setImageResource(R.drawable.ic_media_play);
		            	Util.AutoLog("Reader Item Seleted");
					}            	
				}
				updateMessageCount();
			}
		}
	
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}    
    };    
    	    
    Handler mHandler = new Handler();
    /**
     * Poller for read-all: it waits for ReaderService to stop, then lets checkReadAll pick the
     * next message.
     */
    private Runnable r = new Runnable() {
    	@Override
    	public void run() {
            // While the screen is paused and the stored previous call state is not idle, reading
            // is stopped and the poller ends without reposting.
            if (bPause) {
            	String sPrevCallState = sp.getString("prev_call_state", TelephonyManager.EXTRA_STATE_IDLE);
            	if (! sPrevCallState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            		stopReaderService();
                	bReadAll = false;
                	ReaderService.bReadComplete = true;
                	imgPlayPause.setImageResource(R.drawable.ic_media_play);
                	return;
            	}
            }
            
        	// Once the service stops, the poller does not repost itself; the next reading started
        	// through onItemClick posts a new one.
        	if (! ReaderService.bReaderServiceRunning) {	
        		checkReadAll();
        	} else {
        		mHandler.postDelayed(r, 1000);
        	}
    	}		
	};	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// ct is the activity's base context, used for preferences, services, queries and the
		// adapter.
		ct = getActivity().getBaseContext();
		mActivity = getActivity();
		sp = PreferenceManager.getDefaultSharedPreferences(ct);
		Util.onActivityCreateSetTheme(mActivity);
		Util.setLocale(ct);
		
		readerView = inflater.inflate(R.layout.sms_reader_frag_layout,null);
		
		iScreenWidth = ct.getResources().getDisplayMetrics().widthPixels;
		if(ct.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Cast needs the host to be ItemListActivity; in a landscape two-pane layout the pane
			// gets three quarters of the width, for example 1280 becomes 960.
			if(((ItemListActivity)mActivity).mPermanentTwoPanel) {
				iScreenWidth = (int)(iScreenWidth * 0.75);
			}
		}
		
		imgPlayPause = (ImageView)readerView.findViewById(R.id.img_play_pause);
		
		tbSmsAutoReading = (ToggleButton)readerView.findViewById(R.id.tbSmsAutoRead);
		tbSmsAutoReading.setOnCheckedChangeListener(this);
		boolean bReaderStatus = sp.getBoolean(getString(R.string.PKEY_AUTO_READING), false);
		// setChecked runs onCheckedChanged when the saved value differs from the button's current
		// state, which rewrites the preference and starts the widget service.
		tbSmsAutoReading.setChecked(bReaderStatus);
		
		tbCallerIdAutoReading = (ToggleButton)readerView.findViewById(R.id.tbCallerIdAutoRead);
		tbCallerIdAutoReading.setOnCheckedChangeListener(this);
		boolean bAutoCallerIdStatus = sp.getBoolean(getString(R.string.PKEY_CALLER_ANNOUNCE), false);
		tbCallerIdAutoReading.setChecked(bAutoCallerIdStatus);
				
		tvFilter = (TextView)readerView.findViewById(R.id.textFilter);
		tvMessageCount = (TextView)readerView.findViewById(R.id.textMsgCount);
		
	    // the filter's listener fills the gallery, and may run as soon as a selection is set
	    galleryView = (Gallery)readerView.findViewById(R.id.gallery1);
		spnFilter = (Spinner)readerView.findViewById(R.id.spnFilter);
		ArrayAdapter<CharSequence>  adapter = ArrayAdapter.createFromResource(ct,
	    		R.array.msg_filter_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
		spnFilter.setAdapter(adapter);		
		spnFilter.setOnItemSelectedListener(spnFilerOnItemSelectedListener);
		
		// Restoring the saved filter position makes the spinner's listener run the matching query.
		int spnPos = sp.getInt(getString(R.string.PKEY_MSG_FILTER), 0);
		spnFilter.setSelection(spnPos);		
		
	    seekbarVolume = (SeekBar)readerView.findViewById(R.id.seekbarVolume);
	    am = (AudioManager)mActivity.getSystemService(Context.AUDIO_SERVICE);
	    
	    mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    // The saved reader volume defaults to the current music volume and is written back, so the
	    // key exists from then on.
	    int volume = sp.getInt(getString(R.string.PKEY_READER_VOLUME), am.getStreamVolume(AudioManager.STREAM_MUSIC));
	    sp.edit().putInt(getString(R.string.PKEY_READER_VOLUME), volume).commit();
	    seekbarVolume.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
	    seekbarVolume.setProgress(volume);
	    
	    seekbarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				try {
					// Moving the slider sets the music stream volume at once, with flags 0 so no
					// system volume panel is shown, and saves the value.
					am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
					sp.edit().putInt(getString(R.string.PKEY_READER_VOLUME), progress).commit();
				} catch (Exception e) {
				}
			}
		});
	    
	    cbSetVolume = (CheckBox)readerView.findViewById(R.id.cbUseMediaVol);
	    cbSetVolume.setOnCheckedChangeListener(this);
	    boolean bUseMediaVol = sp.getBoolean(getString(R.string.PKEY_USE_MEDIA_VOLUME), false);
	    // The checkbox is the inverse of the stored flag: it is checked when USE_MEDIA_VOLUME is
	    // false, and only then is the slider enabled.
	    cbSetVolume.setChecked(!bUseMediaVol);
	    seekbarVolume.setEnabled(!bUseMediaVol);
	    
	    bOnCreate = true;
	    
		return readerView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {		
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
	}
	
	/**
	 * When the engine has not been confirmed yet, the platform data check is launched and its
	 * result arrives in onActivityResult; otherwise the engine is created at once and onInit
	 * follows.
	 */
	private void checkTTSEngine() {
		boolean bTTSEngineOK = sp.getBoolean(getString(R.string.PKEY_TTS_ENGINE_OK), false);
		if(! bTTSEngineOK) {
	    	Intent checkIntent = new Intent();
			checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
			pDlg = new ProgressDialog(mActivity);
			pDlg.setMessage(getString(R.string.TEXT_CHECKING_TEXT_TO_SPEECH_SUPPORT));    	
		} else {
			mTts = new TextToSpeech(mActivity, this);
		}		
	}
	
	@Override
	public void onResume() {		
		super.onResume();
		
		if(bOnCreate) {
			bOnCreate = false;
		}

		bPause=false;
	}

	@Override
	public void onPause() {
		super.onPause();
		bPause=true;
	}
	
	@Override
	public void onDestroy() {
		// Teardown stops a text reading, shuts down the engine, closes the cursor and removes
		// pending polls, so the poller never touches the destroyed views.
		stopReaderService();
		
		if(mTts!=null) {
        	if(mTts.isSpeaking())
        		mTts.stop();
        	
        	mTts.shutdown();
        }
	    	    
	    if (c != null) {
	    	c.close();
	    }	    
	    
	    if (mHandler != null) {
	    	mHandler.removeCallbacks(r);
	    }
				
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == MY_DATA_CHECK_CODE) {
	    	if(mActivity!=null) {
		        // A passing check is cached so later checks skip the data check, then the engine
		        // is created; a failing one clears the flag and offers to install voice data.
		        if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
	        		sp.edit().putBoolean(getString(R.string.PKEY_TTS_ENGINE_OK), true).commit();
	        		mTts = new TextToSpeech(mActivity, this);       	
		        } else {
		        	if(pDlg!=null)
		        		pDlg.cancel();
		        	
		        	sp.edit().putBoolean(getString(R.string.PKEY_TTS_ENGINE_OK), false).commit();
		        	AlertDialog.Builder alb = new AlertDialog.Builder(mActivity);
		        	alb.setTitle(getString(R.string.TEXT_INSTALL_TTS_ENGINE));
		        	alb.setMessage(getString(R.string.TEXT_TTS_ENGINE_NOT_INSTALL_ASK_TO_INSTALL));
		        	
		        	alb.setPositiveButton(getString(R.string.TEXT_Yes), new DialogInterface.OnClickListener() {		
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent installIntent = new Intent();
				            installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				            startActivity(installIntent);
						}
					});
		        	
		        	alb.setNegativeButton(getString(R.string.TEXT_No), null);
		        	alb.show();
		        }
	    	}
	    }
	}

	@Override
	public void onInit(int status) {
		if(pDlg!=null)
			pDlg.cancel();
		
		// A failed init runs the data check again, and its result comes back to onActivityResult;
		// an engine that still fails after a check (pDlg is set once one ran) is given up.
		if(status != TextToSpeech.SUCCESS) {
			if (mTts != null)
				mTts.shutdown();
			if (pDlg != null)
				return;
			Intent checkIntent = new Intent();
			checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
			pDlg = new ProgressDialog(mActivity);
			pDlg.setMessage(getString(R.string.TEXT_CHECKING_TEXT_TO_SPEECH_SUPPORT));
		    pDlg.show();
		}		
	}

	@Override
	public void onCheckedChanged(CompoundButton cpButton, boolean bChecked) {
	   	// This local copy shadows the field but reads the same default preferences.
	   	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ct);
	   	boolean bShowNoti = sp.getBoolean(getString(R.string.PKEY_SHOW_READER_NOTI), false);

		if(cpButton == tbSmsAutoReading) {
			if(bChecked) {
				sp.edit().putBoolean(getString(R.string.PKEY_AUTO_READING), true).commit();
				
				// The notification is shown with the reader-notification setting when auto-reading
				// is turned on and always hidden when it is turned off.
				if (bShowNoti)
					SmsReaderSettingPref.showNotification(ct, true);
				else
					SmsReaderSettingPref.showNotification(ct, false);				
			} else {
				sp.edit().putBoolean(getString(R.string.PKEY_AUTO_READING), false).commit();
				
				SmsReaderSettingPref.showNotification(ct, false);
			}
			// The preference is already saved, so FROM_ACTIVITY makes the service only redraw; no
			// widget id is sent, so it passes INVALID_APPWIDGET_ID to updateWidget.
			Intent i = new Intent(ct, SmsReaderUpdateWidgetService.class);
			i.putExtra(SmsReaderUpdateWidgetService.CALL_FROM, SmsReaderUpdateWidgetService.FROM_ACTIVITY);
			ct.startService(i);			
		} else if(cpButton == tbCallerIdAutoReading) {
        	if(bChecked) {
        		sp.edit().putBoolean(getString(R.string.PKEY_CALLER_ANNOUNCE), true).commit();      
        	} else {
        		sp.edit().putBoolean(getString(R.string.PKEY_CALLER_ANNOUNCE), false).commit();
        	}		
		} else if(cpButton == cbSetVolume) {
			// A checked box means the app controls its own volume, so USE_MEDIA_VOLUME is stored
			// as false and the slider is enabled.
			if(bChecked) {
				sp.edit().putBoolean(getString(R.string.PKEY_USE_MEDIA_VOLUME), false).commit();
				seekbarVolume.setEnabled(true);
			} else {
				sp.edit().putBoolean(getString(R.string.PKEY_USE_MEDIA_VOLUME), true).commit();
				seekbarVolume.setEnabled(false);
			}			
		} 
	}
	
	/**
	 * Adapter over the inbox cursor, or over a single "no message" placeholder when it is built
	 * with a null cursor.
	 */
	private class GalleryAdapter extends BaseAdapter {
		private boolean bEmpty = false;
		private Context context;
	    private Cursor cursor;          

	    public GalleryAdapter(Context localContext, Cursor cursor) {
	    	this.context = localContext;
	        this.cursor = cursor;
	        if (cursor == null) {
        		bEmpty = true;
        	}
	    }

	    @Override
	    public int getCount() {
	    	int retval = 0;
    		// The placeholder counts as one item so the gallery still shows a page.
    		if (! bEmpty) {
    			retval = cursor.getCount();
    		} else {
    			retval = 1;
    		}

    		return retval;
	    }

	    @Override
	    public Object getItem(int position) {
	    	Cursor cursor = null;
    		if (! bEmpty) {
    			// getItem moves the shared cursor and returns it, so the result stays valid only
    			// until the cursor is moved again.
    			this.cursor.moveToPosition(position);
    			cursor = this.cursor;
    		}
	    	
	    	return cursor;
	    }

	    @Override
	    public long getItemId(int position) {
	    	// Every item reports id 0; callers go by position instead.
	    	return 0;
	    }

	    @SuppressWarnings("deprecation")
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	ViewHolder holder;
	    	if (convertView == null) {
	    		convertView = View.inflate(context, R.layout.reader_msg_layout, null);
	    		// Each page is iScreenWidth wide and fills the height, so one message occupies the
	    		// pane.
	    		convertView.setLayoutParams(new Gallery.LayoutParams(iScreenWidth, Gallery.LayoutParams.FILL_PARENT));
	    		holder = new ViewHolder();
	    		holder.tvFrom =  (TextView) convertView.findViewById(R.id.textFrom);
	    		holder.tvMsg =  (TextView) convertView.findViewById(R.id.textMessage);
	    		holder.tvTime =  (TextView) convertView.findViewById(R.id.textTime);

	    		convertView.setTag(holder);
	    	} else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	    	
	    	if(bEmpty) {
	    		holder.tvTime.setText("");
	    		holder.tvFrom.setText("");
	    		holder.tvMsg.setText(context.getString(R.string.TEXT_NO_MESSAGE));
	    	} else {
		        // Column indexes follow the query's projection: 2 is address, 3 is body, 4 is
		        // date.
		        cursor.moveToPosition(position);		        
		        holder.tvTime.setText(Util.getDateTimeString(ct, cursor.getLong(4), false));
		        // Element 1 of the lookup result is the display name shown as the sender.
		        String[] contactInfo = AutoReplyService.getContactId_Name(ct, cursor.getString(2));
		        holder.tvFrom.setText(contactInfo[1]);
		        holder.tvMsg.setText(cursor.getString(3));
	    	}
	                

	        return convertView;
	    }

	    private class ViewHolder {
	        public TextView tvFrom;
	        public TextView tvTime;
	        public TextView tvMsg;
	    }
	    
	}
	
	private String getMessageToRead()
	{
		// The selected item is the cursor already moved to the selected row; the text is sender
		// name, a comma and the body.
		Cursor curCursor = (Cursor) galleryView.getSelectedItem();
    	
		return AutoReplyService.getContactId_Name(ct, curCursor.getString(2))[1] + ", " + curCursor.getString(3);
	}
	
	private void startReaderService() {
		Intent i;
		i = new Intent(ct, ReaderService.class);
		i.putExtra("action", "text");
		i.putExtra("text", this.getMessageToRead());
		ct.startService(i);
	}
	
	private void stopReaderService() {		
		// The service is stopped only when its current action is "text", so a reading started for
		// another action keeps running.
		if (ReaderService.sAction.equals("text")) {
			Intent i = new Intent(ct, ReaderService.class);
			ct.stopService(i);
		}
	}

	private void updateMessageCount() {
		// Positions are 1-based. An arrow marks earlier or later messages, so position 1 of 3
		// gives the label with "(1/3) >", and 3 of 3 gives "< " before it.
		int curPos = galleryView.getSelectedItemPosition() + 1;
		int totalMsg = galleryView.getCount();

		// The empty placeholder shows "(0 / 0)" instead of a count of 1.
		if (galleryView.getItemAtPosition(0) != null) {
			StringBuilder buffer = new StringBuilder();
			if (curPos > 1) {
				buffer.append("< ");
			}
			buffer.append(getString(R.string.TEXT_Message));
			buffer.append(" (");
			buffer.append(curPos);
			buffer.append("/");
			buffer.append(totalMsg);
			buffer.append(")");
			if (curPos < totalMsg) {
				buffer.append(" >");
			}
			tvMessageCount.setText(buffer.toString());
		} else {
			tvMessageCount.setText(getString(R.string.TEXT_Message) + " (0 / 0)");
		}
	}

	/**
	 * After a finished reading during read-all, this steps to the previous, older item, records it
	 * in currentSelection first so the selection listener does not stop the pass, and starts the
	 * next reading through the click listener. From position 5 it reads 4, 3, 2, 1 and 0, then
	 * resets the button at 0.
	 */
	private void checkReadAll() {
		if (bReadAll) {
			if (galleryView.getCount() > 0) {
				if (ReaderService.bReadComplete) {
					if (galleryView.getSelectedItemPosition() > 0) {
						currentSelection = galleryView.getSelectedItemPosition() - 1;
						galleryView.setSelection(currentSelection, true);
						galleryItemClickListener.onItemClick(null, null, 0, 0);
					} else {
		            	bReadAll = false;
		            	ReaderService.bReadComplete = true;
		            	imgPlayPause.setImageResource(R.drawable.ic_media_play);
					}
				}
			}
		}
	}

	@Override
	public void onOverFlowButtonClick(View v) {
		// Opens the reader settings screen from the action bar's overflow button.
		Intent intent = new Intent(ct, SmsReaderSettingPref.class);
		startActivity(intent);
	}
}
