/*
 * Lets the user keep a strip of chosen contacts, each with saved messages, and send one of those
 * messages by SMS with a tap. A Gallery shows the rows of one shared contact cursor plus a
 * trailing add tile that opens the system contact picker. Choosing a tile reopens a message cursor
 * filtered by that contact, and a ListView shows it. Contact names and photos load one per Handler
 * post into two lists kept in step with the cursor rows. A send goes out with a PendingIntent
 * whose broadcast comes back to a receiver registered in onCreateView, and delete mode collects
 * checked contacts or messages in two SparseBooleanArrays.
 */
package com.valdafen.autosms.instant.fragment;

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
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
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
import com.valdafen.autosms.instant.InstantMessageInput;
import com.valdafen.autosms.instant.InstantOptions;
import com.valdafen.autosms.instant.InstantWidget;
import com.valdafen.autosms.main.ItemListActivity;
import com.u1aryz.android.lib.newpopupmenu.MenuItem;
import com.u1aryz.android.lib.newpopupmenu.PopupMenu;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

/**
 * Implements the host's listener interfaces so its title, action, overflow and back-key events are
 * handled here; the host's buttons are also reached by casting mActivity to ItemListActivity, so
 * the fragment works only inside that activity.
 */
public class InstantMessageFragment extends Fragment implements
		ItemListActivity.OnTitleButtonActClickListener, ItemListActivity.OnTitleButtonDeleteClickListener,
		ItemListActivity.OnActionButtonSelectClickListener, ItemListActivity.OnActionButtonDeleteClickListener,
		ItemListActivity.OnBackKeyPressedListener, ItemListActivity.OnOverFlowButtonClickListener {
	private Context ct;
	private Activity mActivity;
	private ImageButton btOverFlow;
	private TextView tvNewMsgInfo, tvReceivedMsg;
	private Gallery galleryView;
	/**
	 * Gallery positions follow gContactCursor rows: column 1 holds the contact id and column 2 the
	 * name, and the position equal to the row count is the add tile.
	 */
	private Cursor gContactCursor = null; // cursor for contact display in
											// grid-view
	private Cursor lvMsgCursor = null; // cursor for show sent messages. each
										// contact has its own messages
	private ListViewImageAdapter listviewAdapter = null;
	private GalleryImageAdapter galleryAdapter = null;
	/**
	 * alBitmap and alName are filled in cursor order by r and addContactBitmap and trimmed by
	 * deleteContactBitmap, so index i matches cursor row i; a null bitmap means the contact has no
	 * photo.
	 */
	private ArrayList<Bitmap> alBitmap = null; // contains contacts pictures
	private ArrayList<String> alName = null; // contains contacts name
	/**
	 * Numbers of the current contact, with separators stripped and duplicates dropped, refilled by
	 * getContactNumbers and handed to InstantMessageInput.
	 */
	private ArrayList<String> alContactNumbers = null;
	/**
	 * Zero stands for no contact, as when the add tile is selected; getListViewCursor then shows
	 * the new-contact hint.
	 */
	private long currentContactId = 0; // current contact
	private String currentContactName = ""; // current Contact Name
	/**
	 * These four keys name the extras of the sent-SMS broadcast; sSentToken is a random UUID fixed
	 * for the loaded class, and the receiver drops any broadcast that does not carry it.
	 */
	private static final String RECIPIENT = "recipient"; // for send message
															// pro-gress use
	private static final String MESSAGE = "msgText"; // for send message
														// pro-gress use
	private static final String PRIVATE = "private"; // for send message
														// pro-gress use
	private static final String SENT_TOKEN = "sentToken"; // for send message
															// pro-gress use
	private static final String sSentToken = UUID.randomUUID().toString();
	/**
	 * Filled from the fragment arguments when it is opened to reply: the sender number, a contact
	 * id that defaults to -1, and the received text; bExtra marks this case for setAdapter.
	 */
	private String extraMsgNumber = null;
	private long extraContactId;
	private String extraMsg = null;
	public static final String RECEIVED_MSG = "received_msg";
	private boolean bExtra = false;
	private MyDatabase myDB = null; // database
	private SharedPreferences sp;
	private Handler mHandler;
	private ProgressDialog pd;
	private LayoutAnimationController listLayoutAniController;
	private ListView lvDetail;
	/**
	 * Gallery position selected on first adapter set-up, read from the pkey_default preference or
	 * found by getDefaultPosition for a reply.
	 */
	private int defaultPosition;

	/*
	 * Function received after selected a contact from Gallery.
	 * Update Current Contact ID and Name
	 */
	private AdapterView.OnItemSelectedListener galleryViewOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		// With three contacts, pos 0 to 2 load that row's id, name and numbers, while pos 3 is the
		// add tile, which resets the current contact to 0 and empties the numbers. Any change of
		// tile drops both delete selections and reloads the message list for the new id.
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {

			tvNewMsgInfo.setText("");
			if (pos < gContactCursor.getCount()) {
				gContactCursor.moveToPosition(pos);
				currentContactId = gContactCursor.getLong(1);
				currentContactName = gContactCursor.getString(2);
				getContactNumbers(currentContactId);
			} else {
				currentContactId = 0;
				currentContactName = "";
				alContactNumbers.clear();
				tvNewMsgInfo.setText(R.string.TEXT_INFO_NEW_CONTACT);
			}

			if (selection != null)
				selection.clear();
			if (selectionGallery != null)
				selectionGallery.clear();
			updateSelectionCount();

			bAllSelected = false;
			// Only when a whole contact was checked does the gallery need redrawing; the message
			// list is reloaded on every selection.
			if (bGallerySelected) {
				bGallerySelected = false;
				refreshGridView();
			}
			refreshListView();
		}

		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	
	/*
	 * Receiver for sent sms result and update databases.
	 */
	BroadcastReceiver instantSmsSentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Matching both the action and the token means only broadcasts built by sendSMS in
			// this class dismiss the progress dialog and get recorded.
			if (intent.getAction().equals(
					InstantMessageFragment.INSTANT_SENT_SMS)) {
				Bundle extras = intent.getExtras();
				if (extras == null
						|| !sSentToken.equals(extras
								.getString(InstantMessageFragment.SENT_TOKEN))) {
					return;
				}
				pd.dismiss();

				String recipient = "";
				String msgText = "";
				int bPrivate = 0;
				if (extras != null) {
					recipient = extras
							.getString(InstantMessageFragment.RECIPIENT);
					msgText = extras.getString(InstantMessageFragment.MESSAGE);
					bPrivate = extras.getInt(InstantMessageFragment.PRIVATE);
				}

				// The result code is the one the SMS send sets on the PendingIntent. RESULT_OK
				// files the text in the system sent box unless the private flag is set, then
				// stores the recipient and the current time in preferences as the last contact.
				if (getResultCode() == Activity.RESULT_OK) {
					// add Sent message to built-in sms Application
					if (bPrivate == 0) {
						try {
							ContentValues values = new ContentValues();
							values.put("address", recipient);
							values.put("body", msgText);
							ct.getContentResolver().insert(
									Uri.parse("content://sms/sent"), values);
						} catch (Exception ee) {
						}
					}
					Toast t = Toast.makeText(context,
							R.string.TEXT_INSTANT_MSG_SENT_INFO,
							Toast.LENGTH_SHORT);
					t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
					t.show();

					try {
						sp.edit()
								.putString(
										getString(R.string.PKEY_LAST_INSTANT_NUM),
										recipient).commit();
						sp.edit()
								.putLong(
										getString(R.string.PKEY_LAST_CONTACTED_TIME),
										System.currentTimeMillis()).commit();
					} catch (Exception e) {
					}
				} else {
					// add failed message to built-in sms Application
					if (bPrivate == 0) {
						// Any other result code files the text in the failed box under the same
						// private rule and leaves the last-contact preferences unchanged; insert
						// errors are ignored.
						try {
							ContentValues values = new ContentValues();
							values.put("address", recipient);
							values.put("body", msgText);
							ct.getContentResolver().insert(
									Uri.parse("content://sms/failed"), values);
						} catch (Exception ee) {
						}
					}
					Toast t = Toast.makeText(context,
							R.string.TEXT_INSTANT_MSG_SENT_FAILED_INFO,
							Toast.LENGTH_SHORT);
					t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
					t.show();
				}
			}
		}
	};

	@Override
	@SuppressWarnings("deprecation")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = null;

		// Order matters here: the preferences and database must exist before getGridViewCursor,
		// and the name and bitmap lists before r is posted, because r reads the cursor and fills
		// those lists on the next loop turn.
		ct = getActivity();
		mActivity = getActivity();
		sp = PreferenceManager.getDefaultSharedPreferences(ct);
		myDB = new MyDatabase(ct);
		Util.onActivityCreateSetTheme(mActivity);
		Util.setLocale(ct);

		v = inflater.inflate(R.layout.instant_msg_frag_layout, null);
		pd = new ProgressDialog(mActivity);
		pd.setMessage(getString(R.string.TEXT_Sending));

		// Registered on the activity context and removed again in onDestroy.
		registerSmsSentReceiver();

		tvNewMsgInfo = (TextView) v.findViewById(R.id.tvNewMsgInfo);
		tvReceivedMsg = (TextView) v.findViewById(R.id.tvReceivedMsg);

		getGridViewCursor();

		// Arguments mean a reply launch: the sender's number or contact id later chooses the start
		// tile in setAdapter. Without them the saved default position is used and the
		// received-message box is hidden.
		Bundle extras = getArguments();
		if (extras != null) {
			extraMsgNumber = extras.getString("number");
			extraContactId = extras.getLong("contact_id", -1);

			extraMsg = extras.getString(RECEIVED_MSG);
			bExtra = true;
		} else {

			defaultPosition = sp.getInt("pkey_default", 0);
			tvReceivedMsg.setVisibility(View.GONE);
			Util.AutoLog("DefaultPos "+defaultPosition);
		}

		alContactNumbers = new ArrayList<String>();

		alBitmap = new ArrayList<Bitmap>();
		alName = new ArrayList<String>();
		
		mHandler = new Handler();
		mHandler.post(r);
		listLayoutAniController = Ani.getListLayoutAniController();
		lvDetail = (ListView) v.findViewById(R.id.lvDetail);
		registerForContextMenu(lvDetail);
		// This cursor over all messages is replaced by a per-contact one when setAdapter first
		// runs in onResume.
		lvMsgCursor = myDB.queryInstantMessages(null, null, null, null);
		lvDetail.setOnItemClickListener(lvDetailOnItemClickListener);

		galleryView = (Gallery) v.findViewById(R.id.gallery1);
		registerForContextMenu(galleryView);

		galleryView.setOnItemClickListener(galleryViewOnItemClickListener);
		galleryView.setOnItemSelectedListener(galleryViewOnItemSelectedListener);

		return v;
	}

	/*
	 * Find default position when coming from incoming sms reply link
	 */
	private void getDefaultPosition() {
		String[] contact_id = new String[2];

		// A number from the arguments is turned into a contact id through AutoReplyService; if the
		// lookup or the parse fails, the id stays -1 and no row matches.
		long lcontact_id = -1;
		if (extraMsgNumber != null) {
			contact_id = AutoReplyService.getContactId_Name(ct, extraMsgNumber);

			Util.AutoLog("incoming number " + extraMsgNumber);
			try {
				Util.AutoLog("incoming number string " + contact_id[0]);
				Util.AutoLog("incoming number string " + contact_id[1]);
				lcontact_id = Long.parseLong(contact_id[0]);
			} catch (Exception e) {
				Util.AutoLog(e.toString());
			}
		} else
			lcontact_id = extraContactId;

		Util.AutoLog("Contact Id " + Long.toString(lcontact_id));

		// defaultPosition counts rows until the one whose contact_id matches. With ids 7, 9 and 12
		// and target 9 it ends at 1 and the cursor stays on that row for getReplyMessage; with no
		// match it ends at the row count, which setAdapter's bound check rejects.
		int contactId_idx = gContactCursor.getColumnIndex("contact_id");
		defaultPosition = 0;

		if (gContactCursor != null) {
			if (gContactCursor.moveToFirst()) {
				do {
					if (gContactCursor.getLong(contactId_idx) == lcontact_id)
						break;
					defaultPosition++;
					Util.AutoLog("gContactCursor "+ Long.toString(gContactCursor.getLong(contactId_idx)));
				} while (gContactCursor.moveToNext());
			}
		}
	}

	/*
	 * Show Contact Name and Incoming Message when Reply from Incoming Message
	 */
	private void getReplyMessage() {
		String ctName;
		// The name is read from the contact cursor wherever getDefaultPosition left it; when no
		// row matched, the cursor is past the end, the read throws and the raw number is shown.
		// The time shown is the current clock time in the locale's format, not the message's time.
		if (extraMsg != null) {
			try {
				int contactName_idx = gContactCursor.getColumnIndex("disp_name");
				ctName = gContactCursor.getString(contactName_idx);
			} catch (Exception e) {
				ctName = extraMsgNumber;
			}
			Calendar cal = Calendar.getInstance();
			String sPrefix = ctName + " @"+ DateFormat.getTimeFormat(ct).format(cal.getTime()) + " :";
			tvReceivedMsg.setText(sPrefix + "\n" + extraMsg);
		} else
			tvReceivedMsg.setVisibility(View.GONE);
	}

	@Override
	public void onPause() {
		// The message cursor is closed and nulled here; setAdapter in onResume opens it again
		// through refreshListView or getListViewCursor.
		if (lvMsgCursor != null) {
			lvMsgCursor.close();
			lvMsgCursor = null;
		}
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {

		// Runs on every resume, so the adapters are built the first time and only refreshed
		// afterwards.
		setAdapter();

		super.onResume();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases what onCreateView and later calls opened: the cursors, the database, the
		// receiver, whose unregister errors are ignored, and any loading step of r still queued.
		if (gContactCursor != null)
			gContactCursor.close();
		if (lvMsgCursor != null)
			lvMsgCursor.close();
		if (pCur != null)
			pCur.close();
		if (myDB != null)
			myDB.close();
		try {
			ct.unregisterReceiver(instantSmsSentReceiver);
		} catch (Exception e) {
		}
		if (mHandler != null)
			mHandler.removeCallbacks(r);
	}

	private final int MY_REQUEST_CODE = 1;

	/*
	 * Handle the contact selected in the Contact Picker application.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v("Auto_SMS", "InstantMessageFragment-onActivityResult");
		if (requestCode == MY_REQUEST_CODE && resultCode == Activity.RESULT_OK
				&& data != null && ct != null) {

			ContentResolver cr = ct.getContentResolver();

			String[] projection = { Contacts.DISPLAY_NAME, Contacts._ID };
			String selection = null;
			String[] selectionArgs = null;
			String sortOrder = null;

			// The picker returns a contact URI; its name and id are read, then the instant-contact
			// table is checked so a contact already in the strip is not added twice.
			Cursor c = cr.query(data.getData(), projection, selection,
					selectionArgs, sortOrder);
			if ((c != null) && (c.getCount() > 0)) {
				c.moveToFirst();
				String displayName = c.getString(0);
				long contact_id = c.getLong(1);

				if (myDB == null)
					myDB = new MyDatabase(ct);
				if (c != null)
					c.close();
				c = myDB.queryInstantContact("contact_id = "
						+ contact_id, null, null, null);

				if ((c == null) || (c.getCount() <= 0)) {

					try {
						// A contact is added only if it has at least one phone number: it is
						// inserted, the contact cursor reopened, its name and photo appended as
						// the last list entries, and the tile just before the add tile selected.
						if (getContactNumbers(contact_id)) {
							myDB.insertInstantContact(contact_id, displayName,
									0);
							getGridViewCursor();
							addContactBitmap();
							refreshGridView();
							galleryView.setSelection(
									gContactCursor.getCount() - 1, true);
						} else {
							Toast.makeText(
									ct,
									getString(R.string.TEXT_NO_NUMBER_ASOCIATED_WITH_THIS_ACCOUNT_FOUND),
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception ignore) {
					}
				}
			}

			if (c != null)
				c.close();
		}
	}

	/*
	 * get Contact Phone numbers from Contact Id
	 */
	Cursor pCur = null;

	/**
	 * Rebuilds alContactNumbers from the contact's phone rows; pCur stays in a field and is closed
	 * before each new query and in onDestroy. Numbers are compared after stripping separators, so
	 * 555-0100 and 5550100 count once, and the result is true only when at least one number was
	 * added.
	 */
	private boolean getContactNumbers(long contact_id) {
		boolean bResult = false;
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		alContactNumbers.clear();

		if (pCur != null)
			pCur.close();
		pCur = ct.getContentResolver().query(uri, null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
				new String[] { String.valueOf(contact_id) }, null);
		while (pCur.moveToNext()) {

			String no = PhoneNumberUtils
					.stripSeparators(pCur
							.getString(pCur
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
			if (!alContactNumbers.contains(no)) {
				alContactNumbers.add(no);
				bResult = true;
			}
		}

		return bResult;
	}

	/*
	 * Function convert contact id to Photo Thumbnail
	 */
	public static InputStream openPhoto(Context ct, long contactId) {
		InputStream stream = null;

		// Queries the contact's photo sub-directory for the PHOTO blob and wraps it in an
		// in-memory stream. It returns null when the query gives no cursor, no row or no blob, and
		// an opened cursor is closed in finally.
		Uri photoUri = Uri.withAppendedPath(
				ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId),
				Contacts.Photo.CONTENT_DIRECTORY);
		Cursor cursor = ct.getContentResolver().query(photoUri,
				new String[] { Contacts.Photo.PHOTO }, null, null, null);

		if (cursor == null) {
			return null;
		}
		try {
			if (cursor.moveToFirst()) {
				byte[] data = cursor.getBlob(0);
				if (data != null) {
					stream = new ByteArrayInputStream(data);
				}
			}
		} catch (Exception e) {
			// ignore exception
		} finally {
			cursor.close();
		}
		return stream;
	}

	/*
	 * Contact Update routine for updating the view when inserting new contact
	 */
	private void addContactBitmap() {
		// Reads only the cursor's last row, the same position onActivityResult then selects as the
		// new contact, and appends its name and photo or null to the lists.
		if ((gContactCursor != null) && (gContactCursor.getCount() > 0)) {
			gContactCursor.moveToLast();
			alName.add(gContactCursor.getString(2));

			Bitmap tmpBM = BitmapFactory.decodeStream(openPhoto(ct,
					gContactCursor.getLong(1)));

			if (tmpBM == null)
				alBitmap.add(null);
			else
				alBitmap.add(tmpBM);
		}
	}

	/*
	 * Contact Update routine for updating the view when deleting a contact
	 */
	private void deleteContactBitmap(int pos) {
		// Removes the entry at pos from both lists so later entries shift down in step with the
		// reopened cursor; an out-of-range pos is ignored.
		try {
			alName.remove(pos);
			alBitmap.remove(pos);
		} catch (Exception e) {
		}
	}

	/*
	 * Initial adapter for listview and grid view
	 */
	private void setAdapter() {
		if (listviewAdapter == null) {
			getListViewCursor();
			listviewAdapter = new ListViewImageAdapter(this.ct, lvMsgCursor);
			lvDetail.setAdapter(listviewAdapter);
		} else {
			refreshListView();
		}

		if (galleryAdapter == null) {
			galleryAdapter = new GalleryImageAdapter(ct);
			galleryView.setAdapter(galleryAdapter);
			// For a reply launch the start position comes from the incoming contact; in either
			// case it is applied only when it names a real contact row, never the add tile or
			// beyond.
			if (bExtra) {
				getDefaultPosition();
				getReplyMessage();
				Util.AutoLog("Instant Extra");
			}
			if (gContactCursor != null) {
				if (defaultPosition >= 0)
					if (defaultPosition < gContactCursor.getCount()) {
						galleryView.setSelection(defaultPosition);
					}
				Util.AutoLog("defaultPosition"
						+ Integer.toString(defaultPosition));
			}
		} else {
			refreshGridView();
		}
	}

	/*
	 * Update Contact cursor ( There is only one cursor with many adapters)
	 */
	private void getGridViewCursor() {
		// The previous cursor is closed before the new query, so adapters and listeners always
		// read gContactCursor afresh instead of keeping their own reference.
		if (gContactCursor != null)
			gContactCursor.close();
		gContactCursor = myDB.queryInstantContact(null, null, null, null);
	}

	/*
	 * Update Grid View
	 */
	private void refreshGridView() {
		galleryAdapter.notifyDataSetChanged();
	}

	/*
	 * Update Instant Message Cursor ( There is only one cursor with many
	 * adapters)
	 */
	private void getListViewCursor() {
		if (lvMsgCursor != null)
			lvMsgCursor.close();
		// The list shows only the messages of currentContactId. The hint reads the new-contact
		// text for id 0, the new-message text when the contact has no messages, and is hidden
		// otherwise.
		lvMsgCursor = myDB.queryInstantMessages("contact_id = "
				+ currentContactId, null, null, null);
		if (currentContactId == 0) {
			tvNewMsgInfo.setText(R.string.TEXT_INFO_NEW_CONTACT);
			tvNewMsgInfo.setVisibility(View.VISIBLE);
		} else {
			if ((lvMsgCursor.getCount() < 1) && (currentContactId != 0)) {
				tvNewMsgInfo.setText(R.string.TEXT_INFO_NEW_MSG);
				tvNewMsgInfo.setVisibility(View.VISIBLE);
			} else
				tvNewMsgInfo.setVisibility(View.GONE);
		}
	}

	/*
	 * Update List View
	 */
	private void refreshListView() {
		getListViewCursor();
		// The cursor is reopened before notifying because the adapter reads lvMsgCursor directly.
		listviewAdapter.notifyDataSetChanged();
	}

	private static final String INSTANT_SENT_SMS = "com.valdafen.autosms.instant.INSTANT_SMS_SENT";

	/*
	 * Register Sent Receiver
	 */
	private void registerSmsSentReceiver() {
		IntentFilter filter = new IntentFilter(
				InstantMessageFragment.INSTANT_SENT_SMS);
		ct.registerReceiver(instantSmsSentReceiver, filter);
	}

	/*
	 * Function send sms to designated number
	 */
	private void sendSMS(String _to, String msgText, int bPrivate) {
		// The broadcast carries recipient, text and private flag so the receiver can file the
		// message once the result is known, plus the token it checks.
		Intent intent = new Intent(
				com.valdafen.autosms.instant.fragment.InstantMessageFragment.INSTANT_SENT_SMS);
		intent.putExtra(RECIPIENT, _to);
		intent.putExtra(MESSAGE, msgText);
		intent.putExtra(PRIVATE, bPrivate);
		intent.putExtra(SENT_TOKEN, sSentToken);

		// Each send takes its own request code, so the extras of a pending earlier one stay.
		PendingIntent piSent = PendingIntent.getBroadcast(ct, (int) System.currentTimeMillis(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// No result comes back for an SMS that could not be handed to the radio.
		if (!Util.sendSMS(ct, msgText, _to, piSent, 0)) {
			pd.dismiss();
			Toast.makeText(ct, R.string.TEXT_INSTANT_MSG_SENT_FAILED_INFO, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The message list gets the message menu; every other registered view, which is the
		// gallery, gets the contact menu.
		MenuInflater inflater = mActivity.getMenuInflater();
		if (v.equals(lvDetail)) {

			inflater.inflate(R.menu.instant_msg_listview_context_menu, menu);
		} else {

			inflater.inflate(R.menu.instant_contact_gallery_menu, menu);
		}
		menu.setHeaderTitle(R.string.TEXT_SELECT_ACTION);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		// Each case ignores a position equal to its cursor's row count; in the gallery that
		// position is the add tile.
		switch (item.getItemId()) {
		// Saves the pressed contact's position as the start tile for later launches without
		// arguments.
		case R.id.itemDefault:
			if (info.position != gContactCursor.getCount()) {
				sp.edit()
						.putInt("pkey_default",
								info.position).commit();
				defaultPosition = info.position;
			}
			return true;
		case R.id.itemDelete:
			if (info.position != gContactCursor.getCount()) {
				// The widget id is read before the row is deleted and the cursor reopened, then
				// that widget is redrawn. A stored default after the removed row moves down one:
				// default 3 with row 1 deleted gives 2, still the same contact; a default at or
				// before the removed row is kept.
				gContactCursor.moveToPosition(info.position);
				int mAppWidgetId = gContactCursor.getInt(
						gContactCursor.getColumnIndex("wdg_id"));
				myDB.deleteInstantContact(gContactCursor
						.getLong(1));
				getGridViewCursor();
				deleteContactBitmap(info.position);
				refreshGridView();
				if (sp.getInt("pkey_default", 0) > info.position) {
					defaultPosition = sp.getInt("pkey_default", 0) - 1;
					sp.edit()
							.putInt("pkey_default",
									defaultPosition).commit();
				}
				refreshListView();

				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(ct);
				InstantWidget.updateWidget(ct, appWidgetManager, mAppWidgetId);

			}
			return true;
		case R.id.itemMsgDelete:
			// Column 0 of the message cursor is the message id handed to the database delete.
			if (info.position != lvMsgCursor.getCount()) {
				lvMsgCursor.moveToPosition(info.position);
				myDB.deleteInstantMessages(lvMsgCursor
						.getLong(0));
				refreshListView();
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/*
	 * Function show Options when Options button is clicked
	 */
	private final int OPTIONS = 0;

	/**
	 * The only item, OPTIONS, opens InstantOptions; showPopupMenu adds it under that id.
	 */
	public PopupMenu.OnItemSelectedListener PopupMenuOnItemselected = new PopupMenu.OnItemSelectedListener() {
		@Override
		public void onItemSelected(MenuItem item) {
			switch (item.getItemId()) {
			case OPTIONS:
				Intent intent = new Intent(ct, InstantOptions.class);
				startActivity(intent);
				break;
			}
		}
	};

	@SuppressWarnings("deprecation")
	private void showPopupMenu() {
		PopupMenu pMenu = new PopupMenu(ct, Util.iPopMenuPanelBgIndex);
		pMenu.setOnItemSelectedListener(PopupMenuOnItemselected);
		pMenu.add(OPTIONS, R.string.TEXT_OPTIONS).setIcon(
				getResources().getDrawable(
						R.drawable.ic_menu_preferences));
		pMenu.show(null, 0);
	}

	// index of the next contact whose name and photo are loaded by r
	private int pos = 0;

	/**
	 * Loads one contact per call and posts itself again, so the UI thread handles other messages
	 * between photo decodes; when pos reaches the row count it only notifies the gallery adapter
	 * and the chain ends. pos is never reset, so contacts added later reach the lists through
	 * addContactBitmap instead.
	 */
	private Runnable r = new Runnable() {
		public void run() {
			if (pos == gContactCursor.getCount()) {
				((BaseAdapter) galleryView.getAdapter()).notifyDataSetChanged();
			} else {
				gContactCursor.moveToPosition(pos);
				alName.add(gContactCursor.getString(2));

				Bitmap tmpBM = BitmapFactory.decodeStream(openPhoto(ct,
						gContactCursor.getLong(1)));

				if (tmpBM != null)
					alBitmap.add(tmpBM);
				else
					alBitmap.add(null);

				pos++;
				mHandler.post(r);
			}

		}
	};

	/*
	 * Grid view adapter
	 */
	public class GalleryImageAdapter extends BaseAdapter {
		/**
		 * totcount is updated by getCount and used by getView to spot the add tile, which is
		 * always the last position.
		 */
		private int totcount = 1;
		private int[] mThumbIds = { R.drawable.ic_gallery_add_item };

		public GalleryImageAdapter(Context c) {
			if (selectionGallery == null)
				selectionGallery = new SparseBooleanArray();
		}

		/**
		 * One more than the contact rows to leave room for the add tile; with no cursor the count
		 * is 1, so the add tile still shows.
		 */
		public int getCount() {
			if (gContactCursor != null) {
				totcount = gContactCursor.getCount() + 1;
			} else {
				totcount = 1;
			}
			return totcount;
		}

		/*
		 * Return cursor with selected position
		 */
		public Object getItem(int position) {
			// Returns the shared cursor moved to the row, not a copy, so callers must read it
			// before anything else moves it; an empty cursor or the add tile's position gives
			// null.
			Cursor c = null;
			if (gContactCursor.getCount() > 0)
				if (gContactCursor.moveToPosition(position))
					c = gContactCursor;
			return c;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {

				convertView = mActivity.getLayoutInflater().inflate(
						R.layout.instant_contact_item_layout, null);
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.imageView1);
				holder.textView = (TextView) convertView
						.findViewById(R.id.textView1);
				holder.checkbox = (CheckBox) convertView
						.findViewById(R.id.checkbox1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Positions not yet loaded by r get the default picture and a blank name until r
			// finishes and notifies the adapter.
			if (position < totcount - 1) {
				Bitmap bm = null;
				if (position < alBitmap.size()) {
					bm = alBitmap.get(position);
				}
				if (bm == null) {
					holder.imageView.setImageResource(R.drawable.android_logo);
				}
				else {
					holder.imageView.setImageBitmap(bm);
				}

				if (position < alName.size()) {
					holder.textView.setText(alName.get(position));
				}
				else {
					holder.textView.setText("     ");
				}
				// In delete mode each contact checkbox carries its position as tag for
				// checkboxOnClickListener, while the add tile's box is made invisible so it keeps
				// its space.
				if (!bDeleteMode)
					holder.checkbox.setVisibility(View.GONE);
				else {
					holder.checkbox.setVisibility(View.VISIBLE);
					gContactCursor.moveToPosition(position);

		
					holder.checkbox.setTag(position);
					holder.checkbox.setOnClickListener(checkboxOnClickListener);
				}
			} else {
				if (bDeleteMode)
					holder.checkbox.setVisibility(View.INVISIBLE);
				else
					holder.checkbox.setVisibility(View.GONE);
				holder.imageView.setImageResource(mThumbIds[0]);
				holder.textView.setText(R.string.TEXT_INST_ADD_NEW);
			}
			return convertView;
		}

		private View.OnClickListener checkboxOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checking a contact records its position, marks the whole-contact case and
				// selects every message of currentContactId through onActionButtonSelectClick;
				// unchecking clears both selections.
				boolean isChecked = ((CheckBox) v).isChecked();
				int key = (Integer) v.getTag();
				bAllSelected = false;
				if (isChecked) {
					selectionGallery.put(key, isChecked);
					bGallerySelected = true;
					onActionButtonSelectClick(v);
				} else { 
					selection.clear();
					selectionGallery.clear();
					bGallerySelected = false;
				}
				updateSelectionCount();
				refreshListView();
			}
		};

		private class ViewHolder {
			public ImageView imageView;
			public TextView textView;
			public CheckBox checkbox;
		}

	}

	/*
	 * List View Adapter
	 */
	public class ListViewImageAdapter extends BaseAdapter {

		/**
		 * Reads lvMsgCursor directly and ignores the cursor passed in, so reopening the field is
		 * enough for a refresh; getItem returns null.
		 */
		public ListViewImageAdapter(Context context, Cursor c) {
			if (selection == null)
				selection = new SparseBooleanArray();
		}

		public int getCount() {
			int tot_count = 0;
			if (lvMsgCursor != null) {
				tot_count = lvMsgCursor.getCount();
			}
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
				convertView = mActivity.getLayoutInflater().inflate(
						R.layout.instant_msg_item_layout, null);

				holder = new ViewHolder();
				holder.tvMsg = (TextView) convertView.findViewById(R.id.tvMsg);
				holder.tvContact = (TextView) convertView
						.findViewById(R.id.tvContact);
				holder.tvPrivate = (TextView) convertView
						.findViewById(R.id.tvPrivate);
				holder.checkbox = (CheckBox) convertView
						.findViewById(R.id.checkbox1);

				holder.sendButton = (ImageView) convertView
						.findViewById(R.id.imgIcon);
				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			// Message cursor columns used: 0 the id, 2 the recipient number, 3 the text and 4 the
			// private flag, where 1 shows the private label.
			lvMsgCursor.moveToPosition(position);

			if (lvMsgCursor.getInt(4) == 1)
				holder.tvPrivate.setVisibility(View.VISIBLE);
			else
				holder.tvPrivate.setVisibility(View.GONE);

			holder.tvMsg.setText(lvMsgCursor.getString(3));

			try {
				holder.tvContact.setText(currentContactName + " ("
						+ PhoneNumberUtils.formatNumber(lvMsgCursor.getString(2))
						+ ")");
			} catch (Exception e) {
			}
			// In delete mode a row's box is checked whenever a whole contact is checked, otherwise
			// from selection, keyed by the message id stored in the tag.
			if (!bDeleteMode) {
				holder.checkbox.setVisibility(View.GONE);

				holder.sendButton.setVisibility(View.VISIBLE);
			} else {
				holder.sendButton.setVisibility(View.GONE);
				holder.checkbox.setVisibility(View.VISIBLE);
				holder.checkbox.setOnClickListener(checkboxOnClickListener);
				if (bGallerySelected)
					holder.checkbox.setChecked(true);
				else {
					int messageId = lvMsgCursor.getInt(0);
					holder.checkbox.setTag(messageId);
					holder.checkbox.setChecked(selection.get(messageId, false));
				}
			}

			return convertView;
		}

		private View.OnClickListener checkboxOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = ((CheckBox) v).isChecked();
				// Single toggles count only when no whole contact is checked; with one checked,
				// the box is forced back on.
				if (!bGallerySelected) {
					int key = (Integer) v.getTag();
					bAllSelected = false;
			
					if (isChecked)
						selection.put(key, isChecked);
					else 
						selection.delete(key);
				} else
					((CheckBox) v).setChecked(true); // whole contact selected -
														// keep
														// checked
				updateSelectionCount();
			}
		};

		private class ViewHolder {
			public TextView tvMsg;
			public TextView tvContact;
			public TextView tvPrivate;
			public ImageView sendButton;
			public CheckBox checkbox;
		}

	}

	private Gallery.OnItemClickListener galleryViewOnItemClickListener = new Gallery.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			Log.v("AutoSMS", "Gallery on Click");
			if (!bDeleteMode)
				try {

					// Outside delete mode the add tile opens the contact picker, and a tap on the
					// tile already selected opens InstantMessageInput with its id, name, numbers
					// and a one-photo list; a tap on any other tile does nothing here.
					if (pos == gContactCursor.getCount()) {

						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.setData(ContactsContract.Contacts.CONTENT_URI);
						mActivity.startActivityForResult(intent, MY_REQUEST_CODE);
						Log.v("AutoSMS", "Add New Contact");
					} else if (galleryView.getSelectedItemPosition() == pos) {
						gContactCursor.moveToPosition(pos);
						currentContactId = gContactCursor.getLong(1);
						currentContactName = alName.get(pos);
						getContactNumbers(currentContactId);
						Intent intent = new Intent(v.getContext(),
								InstantMessageInput.class);
						intent.putExtra("contactId",
								currentContactId);
						intent.putExtra("contactName",
								currentContactName);
						intent.putStringArrayListExtra(
								"numbers",
								alContactNumbers);

						ArrayList<Bitmap> alContactBitmap = new ArrayList<Bitmap>();
						Bitmap bm = alBitmap.get(pos);
						if (bm != null) {
							alContactBitmap.add(alBitmap.get(pos));
						} else {
							// Without a contact photo the default drawable is decoded, so the next
							// screen always gets exactly one bitmap.
							alContactBitmap.add(BitmapFactory.decodeResource(
									getResources(), R.drawable.android_logo));
						}
						intent.putParcelableArrayListExtra(
								"Bitmap", alContactBitmap);
						startActivity(intent);
					}
				} catch (Exception e) {
				}
		}
	};

	/*
	 * Function perform action after selected an instant message to send
	 */
	private Gallery.OnItemClickListener lvDetailOnItemClickListener = new Gallery.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, final int pos,
				long id) {
			try {

				// A position equal to the row count opens InstantMessageInput for the current
				// contact; any other position sends that row's saved message.
				if (pos == lvMsgCursor.getCount()) {
					Intent intent = new Intent(v.getContext(),
							InstantMessageInput.class);
					intent.putExtra("contactId", currentContactId);
				
					intent.putStringArrayListExtra(
							"numbers",
							alContactNumbers);
					startActivity(intent);
				} else {
					lvMsgCursor.moveToPosition(pos);
					// Read now: the shared cursor may move or be reopened before Send.
					final String sTo = lvMsgCursor.getString(2), sMsg = lvMsgCursor.getString(3);
					final int iPrivate = lvMsgCursor.getInt(4);
					// Confirmation is on when the preference is unset; both paths show the
					// progress dialog before sendSMS, and either the receiver or sendSMS dismisses
					// it.
					boolean bSendConfirm = sp.getBoolean(
							getString(R.string.PKEY_INSTANT_SEND_CONFIRM),
							true);
					if (bSendConfirm) {
						AlertDialog.Builder b = new AlertDialog.Builder(v.getContext());
						b.setMessage(R.string.TEXT_INSTANT_MESSAGE_SENT_CONFIRM);
						b.setPositiveButton(R.string.TEXT_SEND_NOW,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dlg,
											int which) {
										pd.show();
										sendSMS(sTo, sMsg, iPrivate);
									}// End of onClick(DialogInterface dlg, int
														// which)
								});// End of setPositiveButton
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

	
	/************************************************************************/
	/************************** Instant Delete Mode *************************/
	/************************************************************************/
	private SparseBooleanArray selectionGallery = null;
	/**
	 * selection holds message ids and selectionGallery gallery positions, both created by the
	 * adapter constructors; bGallerySelected marks a checked contact and bAllSelected a
	 * select-all, and onActionButtonDeleteClick decides their priority.
	 */
	private SparseBooleanArray selection = null; 
	private boolean bGallerySelected = false; 
	private boolean bAllSelected = false; 

	private boolean bDeleteMode = false;

	/**
	 * The delete button shows its label followed by the total of both selections, so two messages
	 * plus one contact give the label and 3; with nothing selected it shows the bare label.
	 */
	private void updateSelectionCount() { 
		String tmp = getString(R.string.TEXT_Delete);
		int cnt = selection.size() + selectionGallery.size();
		if (cnt > 0)
			((ItemListActivity) mActivity).btActionButton2.setText(tmp + " "
					+ cnt);
		else
			((ItemListActivity) mActivity).btActionButton2.setText(tmp);
	}

	/**
	 * Leaves delete mode and empties both selections; callers then redraw the views and restore
	 * the title bar.
	 */
	private void exitDeleteMode() {
		bDeleteMode = false;
		bAllSelected = false; 
		bGallerySelected = false; 
		selection.clear();
		selectionGallery.clear();
	}

	@Override
	public void onTitleButtonAddClick(View v) {
		// Works on the gallery's selected tile: the add tile opens the contact picker, and a
		// contact opens InstantMessageInput just as a tap on the selected contact does.
		int position = galleryView.getSelectedItemPosition();
		if (position == gContactCursor.getCount()) { 
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setData(ContactsContract.Contacts.CONTENT_URI);
			mActivity.startActivityForResult(intent, MY_REQUEST_CODE);
			Log.v("AutoSMS", "Add New Contact");
		} else { 
			Cursor c = (Cursor) galleryView.getItemAtPosition(position);
			currentContactId = c.getLong(1);
			currentContactName = alName.get(position);
			getContactNumbers(currentContactId);
			Intent intent = new Intent(v.getContext(),
					InstantMessageInput.class);
			intent.putExtra("contactId", currentContactId);
			intent.putExtra("contactName",
					currentContactName);
			intent.putStringArrayListExtra(
					"numbers", alContactNumbers);

			ArrayList<Bitmap> alContactBitmap = new ArrayList<Bitmap>();

			Bitmap bm = alBitmap.get(position);
			if (bm != null) {
				alContactBitmap.add(alBitmap.get(position));
			} else {

				alContactBitmap.add(BitmapFactory.decodeResource(
						getResources(), R.drawable.android_logo));
			}

			intent.putParcelableArrayListExtra(
					"Bitmap", alContactBitmap);
			startActivity(intent);
		}
	}

	@Override
	public void onTitleButtonDeleteClick(View v) {
		// Both views are redrawn so their checkboxes appear, and the button count is reset.
		bDeleteMode = true;
		((ItemListActivity) mActivity).showDeleteActionBar();
		refreshGridView();
		refreshListView();
		updateSelectionCount();
	}

	@Override
	public void onActionButtonSelectClick(View v) {

		// Puts every message id of the current contact into selection; bAllSelected lets the
		// delete step remove them with one call by contact id.
		bAllSelected = true;

		Cursor c = myDB.queryInstantMessages("contact_id = " + currentContactId, null, null, null);

		if (c.getCount() > 0) {
			c.moveToFirst();
			do {
				selection.put(c.getInt(0), true);
			} while (c.moveToNext());

		}
		c.close();
		refreshListView();
		updateSelectionCount();

	}

	@Override
	public void onActionButtonDeleteClick(View v) {
		bDeleteMode = false;

		// One branch runs, in this order: a checked contact, then select-all, then single
		// messages. The contact branch stops after the first checked entry, redrawing its widget,
		// deleting the row and list entries, and shifting the default as the context-menu delete
		// does.
		if (bGallerySelected) {
			for (int i = 0; i < selectionGallery.size(); i++) {
				if (selectionGallery.valueAt(i)) {
					int position = selectionGallery.keyAt(i);
					gContactCursor.moveToPosition(position);
					int mAppWidgetId = gContactCursor
							.getInt(gContactCursor
									.getColumnIndex("wdg_id"));
					AppWidgetManager appWidgetManager = AppWidgetManager
							.getInstance(ct);
					InstantWidget.updateWidget(ct, appWidgetManager,
							mAppWidgetId);
					myDB.deleteInstantContact(gContactCursor.getLong(1));
					deleteContactBitmap(position);
					if (sp.getInt("pkey_default", 0) > position) {
						defaultPosition = sp.getInt("pkey_default", 0) - 1;
						sp.edit()
								.putInt("pkey_default",
										defaultPosition).commit();
					}
					break;
				}

			}// End of for(int i = 0; i < selectionGallery.size(); i++)

			// Reopened once after the deletion so the gallery sees the shorter cursor.
			getGridViewCursor();
		} else if (bAllSelected) {
			myDB.deleteInstantMessageByContactId(currentContactId);
		} else {
			for (int i = 0; i < selection.size(); i++) {
				if (selection.valueAt(i)) {
					int key = selection.keyAt(i);
					myDB.deleteInstantMessages(key);

				}

			}// End of for(int i = 0; i < selection.size(); i++)
		}
		exitDeleteMode();
		refreshGridView();
		refreshListView();

		((ItemListActivity) mActivity).showMainTitleBar();
	}

	@Override
	public boolean onBackKeyPressed() {

		// Returns true only when it left delete mode, telling the host the key was used.
		boolean bResult = false;
		if (bDeleteMode) {
			exitDeleteMode();
			refreshGridView();
			refreshListView();
			((ItemListActivity) mActivity).showMainTitleBar();
			bResult = true;
		}
		return bResult;
	}

	@Override
	public void onOverFlowButtonClick(View v) {
		// Opens InstantOptions directly, the same screen as the popup menu's only item.
		Intent intent = new Intent(ct, InstantOptions.class);
		startActivity(intent);
	}
	/************************* END of DELETE MODE ***************************/

}
