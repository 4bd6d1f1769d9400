/*
 * Lists the rows of a history table, showing their name and detail columns, lets the user clear
 * them all, and can export them to a text file. onCreate takes the table name from an intent
 * extra, with "history" as the default. It stores that name in the static
 * MyDatabase.HISTORY_TABLE_NAME and binds a cursor to the list through HistoryCursorAdapter, which
 * shows numeric details as date-times. The clear button asks for confirmation, deletes the rows
 * and may reset the AutoReplyService sent-count notification. saveHistory is static and opens its
 * own database, while the activity's cursor and database stay open until onDestroy.
 */
package com.valdafen.autosms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valdafen.autosms.autoreply.AutoReplyService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class History extends Activity implements View.OnClickListener {
 
    private MyDatabase hDB = null;
    Cursor mCursor = null;
    private ListView lvHistory;
    private Button btClear;
    private LayoutAnimationController listLayoutAniController;
    /**
     * Intent extra key under which callers pass the table name to show.
     */
    public static String EXTRA_HISTROY_TABLE_NAME = "history_tbl_name";
    private String sHistoryTableName = null;
    private SharedPreferences sp;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.onActivityCreateSetTheme(this);
        Util.setLocale(getBaseContext());
        setContentView(R.layout.history_layout);
        
        Bundle extras = getIntent().getExtras();
    	if(extras!=null) {
    		sHistoryTableName = extras.getString(EXTRA_HISTROY_TABLE_NAME);
    	}
        
        // Validate history table name
        if(sHistoryTableName==null) {
        	sHistoryTableName = "history";
        }
        
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        hDB = new MyDatabase(this);
        // The field is static, so the chosen table name stays set after this activity is gone, for
        // any other code that reads it.
        MyDatabase.HISTORY_TABLE_NAME = sHistoryTableName;
        mCursor = hDB.queryAllHistory();
        listLayoutAniController    =    Ani.getListLayoutAniController();
        // Column name fills text1 and detail fills text2; the cursor must also have an _id column,
        // as SimpleCursorAdapter requires.
        ListAdapter adapter = new HistoryCursorAdapter(this, R.layout.history_item_layout, mCursor, 
                new String[] {"name", "detail"}, 
                new int[] {R.id.text1, R.id.text2} );
        
        lvHistory = (ListView)findViewById(R.id.listView1);
        lvHistory.setAdapter(adapter);
        lvHistory.setLayoutAnimation(listLayoutAniController);
        
        btClear = (Button)findViewById(R.id.btClearAll);
        btClear.setOnClickListener(this);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        closeDatabase();
    }
    
    private void closeDatabase() {
        if (mCursor != null) {
            // Cursors & Databases ALWAYS need to be closed...
            mCursor.close();
        }
        if(hDB!=null) {
            hDB.close();
        }
    }
    
    @Override
    public void onClick(final View v) {
        if(v==btClear) {
            AlertDialog.Builder ab = new AlertDialog.Builder(v.getContext());
            ab.setTitle(R.string.TEXT_HISTORY_LOG);
            ab.setMessage(R.string.TEXT_DELETE_ALL_CONFIRM);
            ab.setIcon(android.R.drawable.ic_dialog_alert);
            ab.setNegativeButton(R.string.TEXT_No, null);
            ab.setPositiveButton(R.string.TEXT_Yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    hDB.deleteAllHistory();
                    // Dropping the adapter empties the list at once without requerying; mCursor
                    // stays open until closeDatabase runs.
                    lvHistory.setAdapter(null);
                    
                    boolean bBgServiceRunning = sp.getBoolean("Autoreply_7", false);
                    boolean bSentNoti = sp.getBoolean("Autoreply_9", false);
        			// The stored sent count is reset to 0 and the notification refreshed with that
        			// count only when both preference flags are on.
        			if(bBgServiceRunning && bSentNoti) {
        				sp.edit().putInt(getString(R.string.PKEY_SECT_CNT), 0).commit();
        				AutoReplyService.notifyMessageSentCount(getApplicationContext(), false, 0);
        			}
                }
            });
            final AlertDialog alert = ab.create();
            alert.show();
        }
    }
    
    /**
     * Save Log to External storage
     */
    static public void saveHistory(Context ct) {
        // Writes to the external storage root plus /data/autosms/history_log.txt. Opening the
        // FileOutputStream truncates any earlier file, so with no rows the file is left empty and
        // only the no-data toast shows.
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        String filePath = dir+"/data/autosms/";
        try {
            File d = new File(filePath);
            d.mkdirs();
            File f = new File(d, "history_log.txt");
            f.createNewFile();
            FileOutputStream fs = new FileOutputStream(f);
            OutputStreamWriter osw = new OutputStreamWriter(fs);
            MyDatabase mDB = new MyDatabase(ct);
            Cursor c = mDB.queryAllHistory();
            if(c.getCount()>0) {
                // moveToFirst is needed because the do-while writes the current row before it
                // advances.
                c.moveToFirst();
                String Header = ct.getString(R.string.TEXT_AUTO_SMS_HISTORY_LOG);
                osw.write(Header);
                do {
                    StringBuilder buf = new StringBuilder();
                    try {
                        // A numeric detail is written as a formatted date-time. Anything else is
                        // written raw: detail "abc" with name "X" gives abc, a tab, X and a
                        // newline.
                        long ltime = Long.parseLong(c.getString(c.getColumnIndex("detail")));
                        buf.append(Util.getDateTimeString(ct, ltime, false));
                    } catch(Exception e) {
                        buf.append(c.getString(c.getColumnIndex("detail")));
                    }
                    buf.append("\t");
                    buf.append(c.getString(c.getColumnIndex("name")));
                    buf.append("\n");
                    osw.write(buf.toString());
                } while(c.moveToNext());
                osw.flush();
                
                Toast.makeText(ct, ct.getString(R.string.TEXT_HISTORY_LOG_HAS_BEEN_SAVED_TO)+filePath, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ct, ct.getString(R.string.TEXT_NO_HISTORY_DATA_TO_SAVE), Toast.LENGTH_LONG).show();
            }
            osw.close();
            fs.close();
            if(c!=null){
                c.close();
            }
            mDB.close();
        } catch(Exception e) {
            // Any failure, from creating the directory to writing a row, ends in this same error
            // toast.
            Toast.makeText(ct, ct.getString(R.string.TEXT_ERROR_FILE_CANNOT_BE_CREATED), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Inner adapter that reformats only the text2 view; text1 is set unchanged.
     */
    public class HistoryCursorAdapter extends SimpleCursorAdapter {
        
        private Context ct;
        
        public HistoryCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
            ct = context;
        }
        
        /**
         * Runs for each bound column. A detail that parses as a long is shown through
         * Util.getDateTimeString. A null or non-numeric detail makes parseLong throw, and the raw
         * text is shown instead.
         */
        @Override
        public void setViewText(TextView v, final String text) {
            if(v.getId()==R.id.text2) {
                try {
                    long ltime = Long.parseLong(text);
                    v.setText(Util.getDateTimeString(ct, ltime, false));
                } catch(Exception e) {
                    v.setText(text);
                }
            } else {
                v.setText(text);
            }
        }
    }
}
