/*
 * Shows the locally stored contact groups in a list and handles the activity's title and action
 * bar buttons for them: adding a group by name, importing groups with their members from the
 * phone's contact groups, opening a group's detail screen, and deleting groups. Every change ends
 * in refreshListView, which closes the old cursor, requeries all groups and attaches a fresh
 * CustomCursorAdapter. Delete mode is held in bDeleteMode, bAllSelected and the selection map of
 * group ids, which bindView reads to show checkboxes and the click listeners and delete handler
 * update.
 */
package com.valdafen.autosms.template.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valdafen.autosms.Ani;
import com.valdafen.autosms.GoogleGroup;
import com.valdafen.autosms.MyDatabase;
import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;
import com.valdafen.autosms.main.ItemListActivity;
import com.valdafen.autosms.template.GroupDetailAdd;

import java.util.List;

public class GroupTemplateFragment extends Fragment implements ItemListActivity.OnTitleButtonActClickListener, ItemListActivity.OnTitleButtonDeleteClickListener,
        ItemListActivity.OnActionButtonSelectClickListener, ItemListActivity.OnActionButtonDeleteClickListener, ItemListActivity.OnBackKeyPressedListener, ItemListActivity.OnTitleButtonSortClickListener {
    private Context ct;
    private Activity mActivity;
    /**
     * Opened in onCreateView, reopened by refreshListView if null, and closed in onDestroy
     * together with the list cursor.
     */
    private MyDatabase myDB = null;
    private ListView lvMsgTemplate = null;
    /**
     * Cursor over every group row; the dialog reads the edited name from its current position and
     * the title click checks it is non-null.
     */
    private Cursor csListView = null;
    EditText etMessage;
    boolean bCreateNew = true;
    long group_id;
    /**
     * Maps a group _id to true for each checked row; unchecking removes the key. Created lazily by
     * the adapter constructor and kept across refreshes, so selections survive a requery.
     */
    private SparseBooleanArray selection = null;
    private boolean bAllSelected = false;
    private boolean bDeleteMode = false;
    /**
     * Parallel to groupList by index: entry i is the checked state of group i in the import
     * dialog.
     */
    boolean[] checkedItems;
    GoogleGroup ggp;
    List<GoogleGroup.GroupItem> groupList;
    private LayoutAnimationController listLayoutAniController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base context is kept for the database and adapter, while mActivity is used for
        // dialogs, theming and calls into ItemListActivity.
        ct = getActivity().getBaseContext();
        mActivity = getActivity();

        PreferenceManager.getDefaultSharedPreferences(ct);
        myDB = new MyDatabase(ct);

        Util.onActivityCreateSetTheme(mActivity);
        Util.setLocale(ct);

        View v = inflater.inflate(R.layout.group_template_layout, null);

        lvMsgTemplate = (ListView) v.findViewById(R.id.lvMsgTemplate);
        ItemListActivity.joinLayoutButtons(this, v, R.id.btAdd, 0);

        listLayoutAniController = Ani.getListLayoutAniController();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Requery on every resume so changes made in other screens, such as members added in the
        // group detail screen, show up in the counts.
        refreshListView();
    }

    /*
  * onDestroy
  */
    @Override
    public void onDestroy() {
        if (csListView != null)
            csListView.close();
        if (myDB != null)
            myDB.close();

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    protected class RowViewHolder {
        public TextView mTitle;
        public CheckBox checkbox;
        public ViewGroup rlText;

    }

    /**
     * Show dialog to input group name
     */
    private void showInputGroupNameDlg(Context context) {
        // Only runs after refreshListView has opened the cursor. On OK the name is inserted as a
        // new group when bCreateNew is true, otherwise written to the group in group_id, and the
        // list is requeried.
        if (csListView != null) {

            View view = View.inflate(context, R.layout.msg_template_dialog_layout, null);
            etMessage = (EditText) view.findViewById(R.id.etMyCustPrefText);

            if (bCreateNew)
                etMessage.setText("");
            else {
                etMessage.setText(csListView.getString(csListView.getColumnIndex("name")));
            }


            AlertDialog.Builder alb = new AlertDialog.Builder(context);
            if (bCreateNew)
                alb.setTitle(R.string.TEXT_Group_Name);
            else
                alb.setTitle(R.string.TEXT_Edit_Group_Name);

            alb.setView(view);
            alb.setPositiveButton(R.string.TEXT_OK, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (bCreateNew)
                        myDB.insertGroup(etMessage.getText().toString());
                    else {
                        myDB.updateGroupName(group_id, etMessage.getText().toString());
                    }

                    refreshListView();
                }
            });
            alb.setNegativeButton(R.string.TEXT_CANCEL, null);
            alb.create().show();
        }

    }

    /**
     * Each call builds a new adapter on a new cursor rather than swapping the cursor, so bindView
     * picks up the current bDeleteMode on every row.
     */
    private void refreshListView() {
        if (myDB == null) {
            myDB = new MyDatabase(ct);
        }
        if (csListView != null)
            csListView.close();
        csListView = myDB.queryGroup(null, null, null);

        CustomCursorAdapter adp = new CustomCursorAdapter(ct, csListView, lvMsgTemplate);
        lvMsgTemplate.setAdapter(adp);
        lvMsgTemplate.setLayoutAnimation(listLayoutAniController);
    }


    @Override
    public void onTitleButtonAddClick(View v) {
        bCreateNew = true;
        showInputGroupNameDlg(mActivity);
    }


    /**
     * Relies on selection already existing, which holds once a refresh has created the adapter.
     * For example, three checked groups make the button read the Delete text followed by " 3".
     */
    private void updateSelectionCount() {
        String tmp = getString(R.string.TEXT_Delete);

        if (selection.size() > 0) {
            ((ItemListActivity)mActivity).btActionButton2.setText(tmp + " " + selection.size());
        } else {
            ((ItemListActivity)mActivity).btActionButton2.setText(tmp);
        }
    }

    private void exitDeleteMode() {
        // exit delete mode
        bDeleteMode = false;
        bAllSelected = false;
        // Clearing here matters because selection outlives the adapter; without it old ids would
        // reappear checked on the next delete mode.
        selection.clear();
    }

    @Override
    public void onTitleButtonDeleteClick(View v) {
        // enter delete mode
        bDeleteMode = true;
        ((ItemListActivity)mActivity).showDeleteActionBar();

        // update action bar info
        updateSelectionCount();
        refreshListView();
    }

    @Override
    public void onActionButtonSelectClick(View v) {
        // Marks every group id in selection so each checkbox shows checked; bAllSelected makes the
        // delete button drop all groups in one call instead of walking the map.
        bAllSelected = true;
        Cursor cursor = myDB.queryGroup(null, null, null);
        // An empty table skips the loop, since moveToFirst would have no row to read.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                selection.put(cursor.getInt(cursor.getColumnIndex("_id")), true);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // update action bar info
        updateSelectionCount();
        refreshListView();
    }

    @Override
    public void onActionButtonDeleteClick(View v) {
        // Unchecking any box resets bAllSelected, so after select all and one uncheck the
        // remaining ids are deleted one by one.
        if (bAllSelected) {
            // delete all group
            myDB.deleteAllGroup();
        } else {
            // delete selected item
            for (int i = 0; i < selection.size(); i++) {
                if (selection.valueAt(i)) {
                    myDB.deleteGroup(selection.keyAt(i));
                }
            }
        }

        // exit delete mode
        exitDeleteMode();
        ((ItemListActivity)mActivity).showMainTitleBar();

        refreshListView();
    }

    @Override
    public boolean onBackKeyPressed() {
        boolean retVal = false;

        if (bDeleteMode) {
            // exit delete mode
            exitDeleteMode();
            refreshListView();
            ((ItemListActivity)mActivity).showMainTitleBar();

            retVal = true;
        }
        return retVal;
    }

    @Override
    public void onTitleButtonSortClick(View v) {
        ggp = new GoogleGroup(mActivity);
        groupList = ggp.getGroupList();

        CharSequence[] groupName = new CharSequence[groupList.size()];
        // New Java boolean arrays start all false, so the dialog opens with nothing checked.
        checkedItems = new boolean[groupList.size()];

        for (int i = 0; i < groupList.size(); i++) {
            groupName[i] = groupList.get(i).name + " : " + groupList.get(i).size;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Select Group");

        builder.setMultiChoiceItems(groupName, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checkedItems[which] = isChecked;
            }
        });

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // copy every checked group and its members into the local database
                for (int i = 0; i < checkedItems.length; i++) {
                    if (checkedItems[i]) {
                        // The source group id is used only to fetch members; each member is stored
                        // under the id returned by insertGroup for the new local copy.
                        int group_id = groupList.get(i)._id;
                        int newGrId = (int) myDB.insertGroup(groupList.get(i).name);

                        List<GoogleGroup.GroupMember> gmList = ggp.getGroupMemberList(group_id);
                        for (int j = 0; j < gmList.size(); j++) {
                            GoogleGroup.GroupMember gm = gmList.get(j);

                            myDB.insertGroupDetail(newGrId, gm.name, gm.number, gm.type, gm.rawcontactId, gm.contactId);
                        }
                    }
                }

                refreshListView();
            }
        });

        builder.create().show();
    }

    private class CustomCursorAdapter extends CursorAdapter {
        Context ct;

        public CustomCursorAdapter(Context context, Cursor c, ListView lv) {
            super(context, c);
            ct = context;

            // Creates the shared selection on the first adapter only; later adapters reuse the
            // same map.
            if (selection == null)
                selection = new SparseBooleanArray();
        }

        private View.OnClickListener checkboxOnClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                CheckBox checkbox = (CheckBox) view;

                boolean checked = checkbox.isChecked();
                // The tag holds the group _id set in bindView, so the map key matches the database
                // row.
                int groupId = (Integer) view.getTag();

                if (checked) {
                    selection.put(groupId, checked);
                } else {
                    selection.delete(groupId);
                }

                // Any manual change cancels select all so the delete handler uses the per-id
                // entries.
                bAllSelected = false;

                // update action bar info
                updateSelectionCount();
            }
        };

        private View.OnClickListener mTitleOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = (Integer)v.getTag();

                if (csListView != null) {
                    Intent i = new Intent(ct, GroupDetailAdd.class);
                    // The id is widened to long because the detail screen reads the group id extra
                    // as a long.
                    i.putExtra("extra_group_id", (long)id);

                    mActivity.startActivity(i);
                }
            }
        };


        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Looks views up on each bind; the holder is not stored on the row.
            RowViewHolder holder = new RowViewHolder();
            holder.mTitle = (TextView) view.findViewById(R.id.text1);
            holder.rlText = (ViewGroup) view.findViewById(R.id.RL_Text);
            holder.checkbox = (CheckBox) view.findViewById(R.id.checkbox1);

            //Populate the textviews with data
            holder.mTitle.setText(cursor.getString(1) + " (" + myDB.getGroupDetailCount(cursor.getLong(0)) + ")");

            holder.rlText.setTag(cursor.getInt(0));
            // Outside delete mode the checkbox is hidden and tapping the text opens the group; in
            // delete mode the text is disabled and the checkbox state comes from selection,
            // defaulting to unchecked.
            if (!bDeleteMode) {
                holder.checkbox.setVisibility(View.GONE);
                holder.rlText.setOnClickListener(mTitleOnClickListener);
            } else {
                holder.checkbox.setVisibility(View.VISIBLE);
                holder.rlText.setEnabled(false);

                // Start listen to checkbox click
                holder.checkbox.setOnClickListener(checkboxOnClickListener);

                holder.checkbox.setTag(cursor.getInt(0));
                holder.checkbox.setChecked(selection.get(cursor.getInt(0), false));
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return View.inflate(context, R.layout.group_item_layout, null);
        }

    }
}
