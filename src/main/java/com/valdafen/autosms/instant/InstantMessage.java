/*
 * Shows a horizontal gallery of saved instant-message contacts, with a trailing add-contact cell,
 * and below it the stored messages for the selected contact, each of which can be sent as an SMS
 * with one tap. onCreate opens the contact and message cursors from MyDatabase, registers a
 * receiver for send results and starts a handler loop. That loop fills alName and alBitmap so they
 * stay index-aligned with the contact cursor. Selecting a gallery cell sets currentContactId,
 * which refreshListView uses to requery the messages; onResume does the same after onPause has
 * closed the message cursor. When the activity is launched with extras from a received message,
 * onStart selects the sender's cell and shows the received text.
 */
package com.valdafen.autosms.instant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valdafen.autosms.Ani;
import com.valdafen.autosms.MyDatabase;
import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;
import com.valdafen.autosms.autoreply.AutoReplyService;
import com.u1aryz.android.lib.newpopupmenu.PopupMenu;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Acts as its own click listener for the overflow button and as the popup menu's item listener,
 * which is how the options screen is reached.
 */
public class InstantMessage extends Activity implements View.OnClickListener, PopupMenu.OnItemSelectedListener {
	
	public static final String RECEIVED_MSG = "received_msg";
	
	/**
	 * Request code for the contacts picker started from the add-contact cell; onActivityResult
	 * ignores results with any other code.
	 */
	private final int MY_REQUEST_CODE = 1;	//1: refers to add new contact
	private ProgressDialog pd;
	/**
	 * Action of the broadcast fired when an SMS send completes; the same string is used both to
	 * register the receiver and to build each send's PendingIntent.
	 */
	private static final String INSTANT_SENT_SMS = "com.valdafen.autosms.instant.INSTANT_SMS_SENT";
	private static final String RECIPIENT = "recipient";
	private static final String MESSAGE = "msgText";
	private static final String PRIVATE = "private";
	private Context ct;
	private Activity act;
	
	private SharedPreferences sp;
	
	private TextView tvNewMsgInfo;
	private TextView tvReceivedMsg;
	private Gallery galleryView;
	private ListView lvDetail;
	private MyDatabase myDB = null;
	/**
	 * Rows of saved instant contacts. Column 1 holds the contact id and column 2 the display name,
	 * and gallery position N maps to row N.
	 */
	private Cursor gContactCursor = null;
	private Cursor lvMsgCursor = null;
	/**
	 * Gallery cell to select on start. It comes from the "pkey_default" preference, or from
	 * getDefaultPosition when the activity was launched with extras.
	 */
	private int defaultPosition;

	private ArrayList<Bitmap> alBitmap = null;
	private ArrayList<String> alName = null;
	/**
	 * Shared scratch list. Each getContactNumbers call overwrites it, and it is handed to
	 * InstantMessageInput by reference through the intent.
	 */
	private ArrayList<String> alContactNumbers = null;		// hold phone numbers associated with a name
	
	/**
	 * Zero means no contact is selected, which is also the state when the add-contact cell is
	 * selected.
	 */
	private long currentContactId = 0;
	private String currentContactName = "";
	
	private LayoutAnimationController listLayoutAniController;
	
	// values passed in the launching intent: sender number, received message and contact id
	private String extraMsgNumber = null;
	private String extraMsg = null;
	private long extraContactId;
	/**
	 * True when the launching intent had extras; onStart then locates the sender and shows the
	 * received message.
	 */
	private boolean bExtra = false;
	
	private Button btAddNew;
	private ImageButton btOverFlow;
	private final int OPTIONS = 0;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.onActivityCreateSetTheme(this);
        Util.setLocale(getBaseContext());
        setContentView(R.layout.instant_msg_layout);
        
        ct = this;
        act = this;
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.TEXT_Sending));
        
        // Registered before any send can start, so no result broadcast is missed; it is
        // unregistered in onDestroy.
        registerSmsSentReceiver();
        
        tvNewMsgInfo = (TextView) findViewById(R.id.tvNewMsgInfo);
        tvReceivedMsg = (TextView) findViewById(R.id.tvReceivedMsg);
        
        btOverFlow = (ImageButton) findViewById(R.id.btOverFlow);
        btOverFlow.setOnClickListener(this);
        
        myDB = new MyDatabase(this);
        gContactCursor = myDB.queryInstantContact(null, null, null, null);
        
        Intent intent = getIntent();

        Bundle extras = intent.getExtras();
        if (extras != null) {
        	extraMsgNumber = extras.getString("number");
        	// Defaults to -1 when absent, a value that matches no row in getDefaultPosition.
        	extraContactId = extras.getLong("contact_id", -1);
        	extraMsg = extras.getString(RECEIVED_MSG);
        	bExtra = true;
        } else {
        	defaultPosition = sp.getInt("pkey_default", 0);		//get the match position of default sorting
        	tvReceivedMsg.setVisibility(View.GONE);
        }
        
        alContactNumbers = new ArrayList<String>();
        alBitmap = new ArrayList<Bitmap>();
        alName = new ArrayList<String>();
        
        mHandler = new Handler();
        // post only queues the runnable, so it first runs after onCreate returns, by which time
        // the gallery adapter below has been set.
        mHandler.post(populateRunnable);
        
        listLayoutAniController = Ani.getListLayoutAniController();
        lvDetail = (ListView) findViewById(R.id.lvDetail);
    	registerForContextMenu(lvDetail);		//register context menu for list view
        lvMsgCursor = myDB.queryInstantMessages(null, null, null, null);
        
        //set the custom adapter for lvDetail
        lvDetail.setAdapter(new ListViewImageAdapter(this, lvMsgCursor));
        lvDetail.setOnItemClickListener(lvDetailOnItemClickListener);
        
        galleryView = (Gallery) findViewById(R.id.gallery1);
    	registerForContextMenu(galleryView);			//register context menu for gallery view
       
        galleryView.setAdapter(new GalleryImageAdapter(this));
        galleryView.setOnItemClickListener(galleryViewOnItemClickListener);
        galleryView.setOnItemSelectedListener(galleryViewOnItemSelectedListener);
        // Tells the next onStart to apply the initial selection once.
        bOnCreate = true;
    }
	
	/**
	 * Finds the gallery index of the contact the activity was launched for. A sender number is
	 * resolved to a contact id through AutoReplyService; otherwise the contact_id extra is used.
	 * The cursor is scanned until that id matches. Example: with three rows and a match on the
	 * third, defaultPosition ends as 2. With no match it ends equal to the row count, so onStart's
	 * range check skips the selection.
	 */
	private void getDefaultPosition() {
		long lcontact_id = -1;
		if (extraMsgNumber != null) {
			String[] contactinfo = AutoReplyService.getContactId_Name(this, extraMsgNumber);
			try {
				// If resolution fails or gives no number, the id stays -1 and no row matches.
				lcontact_id = Long.parseLong(contactinfo[0]);
			} catch (Exception e) {
			}
		} else {
			lcontact_id = extraContactId;
		}
		
		int contactId_idx = gContactCursor.getColumnIndex("contact_id");
		defaultPosition = 0;
		if (gContactCursor != null && gContactCursor.moveToFirst()) {
			do {
		        if ( gContactCursor.getLong(contactId_idx) == lcontact_id)
		        	break;
		        defaultPosition++;
			} while (gContactCursor.moveToNext());
		}
	}
	
	private void getReplyMessage() {
		if (extraMsg != null) {
			String sPrefix;
			String ctName;
			try {
				int contactName_idx = gContactCursor.getColumnIndex("disp_name");
				ctName = gContactCursor.getString(contactName_idx);			
			} catch (Exception e) {
				ctName = extraMsgNumber;
			}
			
			final Calendar cal = Calendar.getInstance();
			sPrefix = ctName + " @" + DateFormat.getTimeFormat(this).format(cal.getTime()) + " :"; 
			tvReceivedMsg.setText(sPrefix + "\n" +extraMsg);
		} else {
			tvReceivedMsg.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onPause() {
		// The message cursor is closed while the activity is paused; onResume reopens it through
		// refreshListView.
		if (lvMsgCursor != null) {
			lvMsgCursor.close();
			lvMsgCursor = null;
		}
		
		super.onPause();
	}
	
	private static boolean bOnCreate = false;
	@Override
	public void onStart() {
		super.onStart();
		
		// Runs only on the first onStart after onCreate, so returning from another screen keeps
		// the user's current gallery selection.
		if ( bOnCreate ) {
			if ( bExtra ) {
				getDefaultPosition();
				getReplyMessage();
			}
			
			if ( gContactCursor != null )
				if (defaultPosition >= 0 && defaultPosition < gContactCursor.getCount())
					galleryView.setSelection(defaultPosition);
			bOnCreate = false;
		}
	}
	
    @Override
    public void onResume() {
    	refreshListView();
    	
        super.onResume();
    }
    
    @Override
    public void onDestroy (){
    	super.onDestroy();
    	// Stops the photo-loading loop in case it is still reposting itself.
    	mHandler.removeCallbacks(populateRunnable);
    	if ( gContactCursor != null )
    		gContactCursor.close();
    	if ( lvMsgCursor != null )
    		lvMsgCursor.close();
    	if ( pCur != null )
    		pCur.close();
    	if ( myDB != null )
    		myDB.close();
    	try {
    		// Exceptions are ignored here, so a receiver that was never registered does not crash
    		// teardown.
    		unregisterReceiver(instantSmsSentReceiver);
		} catch (Exception e) {
		}
    }
    
    /**
     * Handles the contact picked from the system contacts screen. The picked contact is added to
     * the gallery only if it is not already stored and has at least one phone number; otherwise a
     * toast is shown, or nothing happens if the contact already exists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	if (requestCode == MY_REQUEST_CODE) {
    		if ((resultCode == RESULT_OK)&&(data != null)) {
	    		ContentResolver cr = getContentResolver();
	    		String[] projection = new String[] {ContactsContract.Contacts.DISPLAY_NAME,
	                    ContactsContract.Contacts._ID};
	    		String selection = null;
	    		String[] selectionArgs = null;
	    		String sortOrder = null;
	    		
	    		Cursor c = cr.query(data.getData(), projection, selection, selectionArgs, sortOrder);
			    if ((c != null)&&(c.getCount() > 0)) {
			    	c.moveToFirst();
				    final String displayName = c.getString(0);
				    final long contact_id = c.getLong(1);
				    
				    if (myDB == null)	// unexpectedly myDB is null
				    	myDB = new MyDatabase(this);
		        	if (c != null)
		        		c.close();
				    
		        	// Checks whether this contact id is already stored as an instant contact.
		        	c = myDB.queryInstantContact("contact_id = " + contact_id, null, null, null);
		        	if ( (c == null) || (c.getCount()<=0) ) {
	        			try {
	        				if (getContactNumbers(contact_id) == true) {	        				
	        					myDB.insertInstantContact(contact_id, displayName, 0);
	        					gContactCursor.close();
	        					// Reopened so the cursor includes the new row. addContactBitmap
	        					// then appends that row's name and photo, taking the cursor's last
	        					// row to be the new contact.
	        					gContactCursor = myDB.queryInstantContact(null, null, null, null);
	        					addContactBitmap();
	    					    refreshGridView();
	    					    // The gallery has count+1 cells, so count-1 is the last contact
	    					    // cell, just before the add-contact cell.
	    					    galleryView.setSelection(gContactCursor.getCount() - 1);		//set the selection to the newly added contact
	    				    } else {
	    				    	Toast.makeText(getApplicationContext(), getString(R.string.TEXT_NO_NUMBER_ASOCIATED_WITH_THIS_ACCOUNT_FOUND) , Toast.LENGTH_SHORT).show();
	    				    }
	        			} catch (Exception e) {
	        			}
				    }
			    }
			    if (c != null)
				    c.close();
    		}
    	}
    }
    
    Cursor pCur = null;
    /**
     * Fills alContactNumbers with the contact's phone numbers, with separators stripped and
     * duplicates skipped. Example: "555-1234" and "5551234" both become "5551234" and are stored
     * once. It returns true only if at least one number was added. The cursor is kept in pCur,
     * which is closed on the next call or in onDestroy.
     */
    private boolean getContactNumbers(long contact_id) {
    	boolean bResult = false;
    	
    	Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    	alContactNumbers.clear();
    	
    	if ( pCur != null )
    		pCur.close();
    	pCur = getContentResolver().query(uri, null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { String.valueOf(contact_id)}, null);
    	while ( pCur.moveToNext() ) {
    		String no = PhoneNumberUtils.stripSeparators(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
    		if ( !alContactNumbers.contains(no) ) {
    			alContactNumbers.add(no);
    			bResult = true;
    		}
    	}
    	
    	return bResult;
    }
    
	/**
	 * Returns a stream over the contact's stored photo, or null when the query yields no cursor,
	 * no row or no photo data. The cursor is always closed before returning.
	 */
	public static InputStream openPhoto(Context ct, long contactId) {
		InputStream photoDataStream = null;
		Uri photoUri = Uri.withAppendedPath(
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
				ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		Cursor cursor = ct.getContentResolver().query(photoUri,
				new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			if (cursor.moveToFirst()) {
				byte[] data = cursor.getBlob(0); 
				if (data != null) {
					photoDataStream = new ByteArrayInputStream(data);
				}
			}
		} catch (Exception e) {
		} finally {
			cursor.close();
		}
		return photoDataStream;
	}
	
	
	/**
	 * Appends the name and photo of the cursor's last row, keeping alName and alBitmap the same
	 * length as the cursor. A contact without a photo gets a null entry, which the gallery draws
	 * as the default logo.
	 */
	private void addContactBitmap() {
		if ( gContactCursor != null ) {
			if (gContactCursor.getCount() > 0) {
				gContactCursor.moveToLast();
				alName.add(gContactCursor.getString(2));
				
				Bitmap tmpBM = BitmapFactory.decodeStream(openPhoto(this, gContactCursor.getLong(1)));
				if ( tmpBM == null )
					alBitmap.add(null);
				else
					alBitmap.add(tmpBM);
			}
		}
	}
	
	
	/**
	 * Removes the entry at pos from both lists so they stay aligned with the cursor. If the loader
	 * has not yet reached pos, the exception is swallowed.
	 */
	private void deleteContactBitmap(int pos) {
		try{
			alName.remove(pos);
			alBitmap.remove(pos);
		} catch (Exception e) {
		}
	}
	
    /**
     * A new adapter is needed because GalleryImageAdapter fixes its count when it is constructed.
     */
    private void refreshGridView() {
		galleryView.setAdapter(new GalleryImageAdapter(this));
		((BaseAdapter) galleryView.getAdapter()).notifyDataSetChanged();
	}
    
    
    /**
     * Reopens the message cursor filtered by currentContactId and rebuilds the list adapter. It
     * then shows one of two hints: an add-contact hint when no contact is selected, or a
     * new-message hint when the selected contact has no messages.
     */
    private void refreshListView() {
    	if ( lvMsgCursor != null )
    		lvMsgCursor.close();
    	lvMsgCursor = myDB.queryInstantMessages("contact_id = " + currentContactId, null, null, null);
    	lvDetail.setAdapter(new ListViewImageAdapter(this, lvMsgCursor));		//refresh the lv adapter
    	
		if (currentContactId == 0) {
			tvNewMsgInfo.setText(R.string.TEXT_INFO_NEW_CONTACT);
			tvNewMsgInfo.setVisibility(View.VISIBLE);
		} else if ( lvMsgCursor.getCount() < 1 && currentContactId != 0 ) {
			tvNewMsgInfo.setText(R.string.TEXT_INFO_NEW_MSG);
			tvNewMsgInfo.setVisibility(View.VISIBLE);
		} else {
			tvNewMsgInfo.setVisibility(View.GONE);
		}
    	lvDetail.setLayoutAnimation(listLayoutAniController);	//for animation purposes when refreshing the lvDetail
			
    }
    
    private Handler mHandler;
	/**
	 * Index of the next contact row for populateRunnable to load. It only grows, and it ends equal
	 * to the row count.
	 */
	private int pos = 0;
	// loads one contact's name and photo per post, then refreshes the gallery
	private Runnable populateRunnable = new Runnable() {
		public void run() {			
			// Each run loads one row and reposts itself, so the UI thread handles other events
			// between photo decodes. Once pos reaches the row count, the gallery is told to redraw
			// with every loaded name and photo.
			if ( pos == gContactCursor.getCount() ) {
				((BaseAdapter)galleryView.getAdapter()).notifyDataSetChanged();
			} else {				
				gContactCursor.moveToPosition(pos);
				alName.add(gContactCursor.getString(2));
				
				Bitmap tmpBM = BitmapFactory.decodeStream(openPhoto(ct, gContactCursor.getLong(1)));
				if ( tmpBM != null )
					alBitmap.add(tmpBM);
				else
					alBitmap.add(null);
				
				pos++;
				mHandler.post(populateRunnable);
			}
		}
	};
	
    private void registerSmsSentReceiver() {
    	IntentFilter filter = new IntentFilter(INSTANT_SENT_SMS);
    	registerReceiver(instantSmsSentReceiver, filter);    	
    }
    
    private void sendSMS(String to, String msgText, int bPrivate) {
		Intent intent = new Intent(INSTANT_SENT_SMS);
		intent.putExtra(RECIPIENT, to);
		intent.putExtra(MESSAGE, msgText);
		intent.putExtra(PRIVATE, bPrivate);
		// The broadcast carries recipient, text and the private flag so the receiver can copy the
		// message to the sms box. Each send takes its own request code, so a later send leaves the
		// extras of a pending earlier one as they are.
		PendingIntent piSent = PendingIntent.getBroadcast(getApplicationContext(), (int) System.currentTimeMillis(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// No result comes back for an SMS that could not be handed to the radio.
		if (!Util.sendSMS(this, msgText, to, piSent, 0)) {
			// The progress dialog was shown before this call, so it must be closed here, where no
			// broadcast will arrive to close it.
			pd.dismiss();
			Toast.makeText(this, R.string.TEXT_INSTANT_MSG_SENT_FAILED_INFO, Toast.LENGTH_SHORT).show();
		}
    }
    
    /**
     * Receives the send result. It closes the progress dialog and, unless the message is flagged
     * private, copies it to the system sent or failed SMS box. A successful send also records the
     * recipient and the time in preferences.
     */
    BroadcastReceiver instantSmsSentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(INSTANT_SENT_SMS)) {
				pd.dismiss();
				
				String recipient = "";
				String msgText = "";
				
				Bundle extras = intent.getExtras();
				int bPrivate = 0;
				if (extras != null) {
					recipient = extras.getString(RECIPIENT);
					msgText = extras.getString(MESSAGE);
					bPrivate = extras.getInt(PRIVATE);
				}
				
				// The result code is the one set when the send-status PendingIntent is fired.
				if (getResultCode() == Activity.RESULT_OK) {
					// if sent succeeds, copy to sent box
					if (bPrivate == 0) {
						try {
							ContentValues values = new ContentValues();
							values.put("address", recipient);
							values.put("body", msgText);
							getContentResolver().insert(Uri.parse("content://sms/sent"), values);
						} catch (Exception e) {
						}
					}
					
					Toast t = Toast.makeText(context, R.string.TEXT_INSTANT_MSG_SENT_INFO, Toast.LENGTH_SHORT);
					t.setGravity(Gravity.TOP|Gravity.CENTER, 0, 0);
					t.show();
					try {
						sp.edit().putString(getString(R.string.PKEY_LAST_INSTANT_NUM), recipient).commit();
						sp.edit().putLong(getString(R.string.PKEY_LAST_CONTACTED_TIME), System.currentTimeMillis()).commit();
					} catch (Exception e) {
					}
				} else {
					// if sent fails, copy to failed box
					if (bPrivate == 0) {
						try {
							ContentValues values = new ContentValues();
							values.put("address", recipient);
							values.put("body", msgText);
							getContentResolver().insert(Uri.parse("content://sms/failed"), values);
						} catch (Exception e) {}
					}
					
					Toast t = Toast.makeText(context, R.string.TEXT_INSTANT_MSG_SENT_FAILED_INFO, Toast.LENGTH_SHORT);
					t.setGravity(Gravity.TOP|Gravity.CENTER, 0, 0);
					t.show();
				}
			}
		}
	};
	
    /**
     * Positions below the row count are contacts: the selection loads that contact's messages and
     * numbers. The last position is the add-contact cell, which clears the current contact and its
     * numbers.
     */
    private AdapterView.OnItemSelectedListener galleryViewOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
				long id) {
			tvNewMsgInfo.setText("");
			
			if (pos < gContactCursor.getCount()) {
				gContactCursor.moveToPosition(pos);
				currentContactId = gContactCursor.getLong(1);
				 currentContactName = gContactCursor.getString(2);
				 refreshListView();		//selected listview contents changes when currentId changes
				 
				 getContactNumbers(currentContactId);
			} else {
				currentContactId = 0;
				currentContactName = "";
				alContactNumbers.clear();
				refreshListView();
				tvNewMsgInfo.setText(R.string.TEXT_INFO_NEW_CONTACT);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}	
	};
	
	/**
	 * A tap on the add-contact cell opens the contacts picker. A tap on the cell that is already
	 * selected opens InstantMessageInput with that contact's id, name, numbers and one bitmap,
	 * using the app logo when there is no photo. Taps on any other cell do nothing here.
	 */
	private AdapterView.OnItemClickListener galleryViewOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos,
			long id) {
			try {
				if ( pos == gContactCursor.getCount() ) { //click on "add new contact"
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setData(ContactsContract.Contacts.CONTENT_URI);
					act.startActivityForResult(intent, MY_REQUEST_CODE);
				} else if ( galleryView.getSelectedItemPosition()==pos ) { //click on the selected contact
					gContactCursor.moveToPosition(pos);
					currentContactId = gContactCursor.getLong(1);
					 // The name comes from alName rather than the cursor, so it relies on
					 // populateRunnable having reached pos; if it has not, the exception is
					 // swallowed and no screen opens.
					 currentContactName = alName.get(pos);
					 
					 getContactNumbers(currentContactId);
					 
					 Intent intent = new Intent(v.getContext(), InstantMessageInput.class);
					 intent.putExtra("contactId", currentContactId);
					 intent.putExtra("contactName", currentContactName);
					 intent.putStringArrayListExtra("numbers", alContactNumbers);
				     ArrayList<Bitmap> alContactBitmap = new ArrayList<Bitmap>();
				     Bitmap bm = alBitmap.get(pos);
				     if ( bm != null )
				    	 alContactBitmap.add(alBitmap.get(pos));
				     else
				    	 alContactBitmap.add(BitmapFactory.decodeResource(getResources(), R.drawable.android_logo));
				     intent.putParcelableArrayListExtra("Bitmap", alContactBitmap);
				     startActivity(intent);
				}
			} catch (Exception e) {
			}			
		}	
	};
	
	private AdapterView.OnItemClickListener lvDetailOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos,
			long id) {	
			try {
				if ( pos == lvMsgCursor.getCount() ) {
					Intent intent = new Intent(v.getContext(), InstantMessageInput.class);
					intent.putExtra("contactId", currentContactId);
					intent.putStringArrayListExtra("numbers", alContactNumbers);
				    startActivity(intent);
				} else {
					lvMsgCursor.moveToPosition(pos);	
					// Message cursor columns: 2 is the number, 3 is the text, 4 is the private
					// flag. They are read now, since the cursor may be reopened before Send.
					final String sTo = lvMsgCursor.getString(2), sMsg = lvMsgCursor.getString(3);
					final int iPrivate = lvMsgCursor.getInt(4);
					
					// Confirmation is on by default. The chosen message is sent either after the
					// dialog's Send button is pressed or at once.
					boolean bSendConfirm = sp.getBoolean(getString(R.string.PKEY_INSTANT_SEND_CONFIRM), true);
					if ( bSendConfirm ) {
						AlertDialog.Builder b = new AlertDialog.Builder(v.getContext());
				    	b.setMessage(R.string.TEXT_INSTANT_MESSAGE_SENT_CONFIRM);
				    	
				    	b.setPositiveButton(R.string.TEXT_SEND_NOW, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dlg, int which) {
	    		            	pd.show();
	        			     	sendSMS(sTo, sMsg, iPrivate);							
							}
						});
				    	b.setNegativeButton(R.string.TEXT_CANCEL, null);
				    	b.create().show();
					} else {
			            pd.show();
					 	sendSMS(sTo, sMsg, iPrivate);						
					}
				}
			} catch (Exception e) {
				
			}	
		}	
	}; 

	
    /**
     * List view image adapter -- bitmaps are retrieved in run-time
    **/
    public class ListViewImageAdapter extends BaseAdapter {
    	
    	/**
    	 * Reads the activity's lvMsgCursor field directly, so replacing that field changes what
    	 * this adapter shows.
    	 */
    	public ListViewImageAdapter(Context context, Cursor cursor) {            
        }

        public int getCount() {
        	int tot_count = 0;
        	
        	if ( lvMsgCursor != null )
        		tot_count = lvMsgCursor.getCount();
        	
            return tot_count;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;

            if (convertView == null) {
            	convertView = getLayoutInflater().inflate(R.layout.instant_msg_item_layout, null);
            	holder = new ViewHolder();
            	holder.tvMsg = (TextView) convertView.findViewById(R.id.tvMsg);
            	holder.tvContact = (TextView) convertView.findViewById(R.id.tvContact);
            	holder.tvPrivate = (TextView) convertView.findViewById(R.id.tvPrivate);
            	convertView.setTag(holder);
             } else
            	 holder = (ViewHolder) convertView.getTag();
             
             // Message columns: 4 is the private flag, where 1 shows the private marker, 3 is the
             // text and 2 is the number shown after the contact name.
             lvMsgCursor.moveToPosition(position);	
             
             if ( lvMsgCursor.getInt(4) == 1 )
            	 holder.tvPrivate.setVisibility(View.VISIBLE);
             else
            	 holder.tvPrivate.setVisibility(View.GONE);
             
  			 holder.tvMsg.setText(lvMsgCursor.getString(3));
  			 try {
    			 holder.tvContact.setText(currentContactName + 
    					 				" (" + PhoneNumberUtils.formatNumber(lvMsgCursor.getString(2)) + ")");
			 } catch(Exception e) {    				 
			 }  			
  			 
            return convertView;
        }

        private class ViewHolder {
        	public TextView tvMsg;
        	public TextView tvContact;
        	public TextView tvPrivate;
        }
    }
    
    /**
     * Gallery image adapter -- bitmaps are retrieved in run-time
    **/
    public class GalleryImageAdapter extends BaseAdapter {
        
    	/**
    	 * Icon for the trailing add-contact cell.
    	 */
    	private int[] mThumbIds = { R.drawable.ic_gallery_add_item };
    	
    	/**
    	 * The contact row count plus one for the add-contact cell, fixed at construction. Example:
    	 * three saved contacts give five? No: three saved contacts give four cells, positions 0 to
    	 * 2 for contacts and 3 for add-new.
    	 */
    	private int totcount = 1;
    	
    	public GalleryImageAdapter(Context context) {
    		if ( gContactCursor != null )
    			totcount = gContactCursor.getCount() + 1;    			
    		else
    			totcount = 1;
        }

        public int getCount() {
            return totcount;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;

            if (convertView == null) {
            	convertView = getLayoutInflater().inflate(R.layout.instant_contact_item_layout, null);
            	holder = new ViewHolder();
            	holder.imageView = (ImageView) convertView.findViewById(R.id.imageView1);
            	holder.textView = (TextView) convertView.findViewById(R.id.textView1);
            	convertView.setTag(holder);
             } else
            	 holder = (ViewHolder) convertView.getTag();

            if ( position < totcount - 1 ) { //the last cell always reserved for "New contact" icon
            	Bitmap bm = null;
            	// populateRunnable may not have loaded this position yet. Until it has, the cell
            	// shows the default logo and a blank name.
            	if ( position < alBitmap.size() ) {
            		bm = alBitmap.get(position);
            	}
            	
    			if ( bm == null )
    				holder.imageView.setImageResource(R.drawable.android_logo);
    			else
    				holder.imageView.setImageBitmap(bm);
    			if ( position < alName.size() )
    				holder.textView.setText(alName.get(position));
    			else
    				holder.textView.setText("     ");
        		
        	} else {
        		holder.imageView.setImageResource(mThumbIds[0]);
        		holder.textView.setText(R.string.TEXT_INST_ADD_NEW);
        	}

            return convertView;
        }

        private class ViewHolder{
        	public ImageView imageView;
        	public TextView textView;
        }
    }
    
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		
		// The message list and the contact gallery each get their own context menu.
		if (v.equals(lvDetail))
			inflater.inflate(R.menu.instant_msg_listview_context_menu, menu);
		else
			inflater.inflate(R.menu.instant_contact_gallery_menu, menu);
		
		menu.setHeaderTitle(R.string.TEXT_SELECT_ACTION);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;	
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		switch(item.getItemId()) {
		// Stores the pressed contact's position as the default used on later plain launches. The
		// add-contact cell is skipped.
		case R.id.itemDefault:
			//set as default			
			if (info.position != gContactCursor.getCount()) {				
				defaultPosition = info.position;
				sp.edit().putInt("pkey_default", info.position).commit();
			}
			break;
		case R.id.itemDelete:
			if (info.position != gContactCursor.getCount()) {	//for any rows except "Add New" row
				//delete
				gContactCursor.moveToPosition(info.position);
				// The widget id is read before the row is deleted, because the requery below drops
				// the row.
				int mAppWidgetId = gContactCursor.getInt(gContactCursor.getColumnIndex("wdg_id"));
				
				myDB.deleteInstantContact(gContactCursor.getLong(1));
				gContactCursor.requery();
				
				deleteContactBitmap(info.position);
				refreshGridView();
				
				// Keeps the stored default pointing at the same contact. Example: a default of 3
				// with position 1 deleted becomes 2. A default at or below the deleted position is
				// left as it is.
				if (sp.getInt("pkey_default", 0) > info.position) {
					defaultPosition = sp.getInt("pkey_default", 0) - 1;
					sp.edit().putInt("pkey_default", defaultPosition).commit();
				}
			
				refreshListView();
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
				// Lets the home-screen widget tied to the deleted contact redraw itself.
				InstantWidget.updateWidget(this, appWidgetManager, mAppWidgetId);
			}
			break;
		
		case R.id.itemMsgDelete:
			if (info.position != lvMsgCursor.getCount()) {	
				//delete
				lvMsgCursor.moveToPosition(info.position);
				// Column 0 of the message cursor is the row id used for deletion.
				myDB.deleteInstantMessages(lvMsgCursor.getLong(0));
				refreshListView();
			}
			break;
		
		default:
			result = super.onContextItemSelected(item);
			break;
		}
		
		return result;
	}

	public void onClick(View v) {
  	     if (v == btAddNew) {
  	    	Intent intent = new Intent(v.getContext(), InstantMessageInput.class);
		    intent.putExtra("contactId", currentContactId);
		    intent.putStringArrayListExtra("numbers", alContactNumbers);
		    
		    startActivity(intent);
	     } else if ( v == btOverFlow ) {
	    	 showPopupMenu();
	     }
	}
	
	
	/** Popup menu with the options entry */	
	private void showPopupMenu() {	
		// Builds a one-entry menu whose item id is OPTIONS, which onItemSelected maps to the
		// options screen.
		PopupMenu pMenu = new PopupMenu(this, Util.iPopMenuPanelBgIndex);
		pMenu.setOnItemSelectedListener(this);		
		pMenu.add(OPTIONS, R.string.TEXT_OPTIONS).setIcon(getResources()
				.getDrawable(R.drawable.ic_menu_preferences));
		
		pMenu.show(null, 0);
	}
	
	@Override
	public void onItemSelected(com.u1aryz.android.lib.newpopupmenu.MenuItem item) {
		switch(item.getItemId()) {
		case OPTIONS:
			Intent intent = new Intent(this, InstantOptions.class);
			startActivity(intent);
			break;
		}
	}
}
