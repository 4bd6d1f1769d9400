/*
 * Reads contact groups and their phone-bearing members from the Android contacts provider, using
 * the Activity passed to the constructor for every query. getGroupList lists non-deleted groups
 * from the group summary URI, sorted by title, and keeps only groups with a positive member count.
 * getGroupMemberList first collects the contact IDs in a group's membership rows. It then calls
 * getPhoneContacts for each ID, and the fixed column order of that method's projection is what its
 * numeric column indexes rely on. getGroupMemberCount runs the same membership query but only
 * counts the rows.
 */
package com.valdafen.autosms;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Groups;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Group helper
 * @Description
 * - getGroupList() -- Return List of Group
 * - getGroupMemberList(int groupId)
 * - getGroupMemberCount(int groupId)
 */
public class GoogleGroup {

	/**
	 * 
	 * Group Item Class 
	 * Assumption : Google Group is single level system
	 * @Example
	 * 		Family, Friend, Work, Co-worker, etc
	 */
	public static class GroupItem
	{
		/**
		 * Row id of the group from Groups._ID, used as the GROUP_ROW_ID value in the member
		 * queries.
		 */
		public int _id;
		public String name;
		/**
		 * Member count taken from SUMMARY_COUNT; getGroupList only creates items where it is above
		 * zero.
		 */
		public int size;
		
		public GroupItem  (int id, String name, int size)
		{
			this._id = id;
			this.name=name;
			this.size = size;
		}
		
	};
	
	public static class GroupMember
	{
		/**
		 * Aggregated contact id; rawcontactId below is the raw contact that owns the chosen phone
		 * row.
		 */
		public long contactId;
		public long rawcontactId;
		public String name;
		public String number;
		/**
		 * Phone type code read from Phone.TYPE.
		 */
		public int type;
		
		public GroupMember(long cid, long rid, String n, String num, int type)
		{
			this.contactId = cid;
			this.rawcontactId = rid;
			this.name = n;
			this.number = num;
			this.type = type;
		}
				
	};
	
	/**
	 * Source of both managedQuery and the content resolver, so it must be non-null before any
	 * query runs.
	 */
	private Activity mActivity;
	private final String TAG = "GoogleGroup";
	public GoogleGroup(Activity ac)
	{
		mActivity = ac;
	}
	
	public List<GroupItem> getGroupList()
	{
		List<GroupItem> retList = new ArrayList<GroupItem>();
		// Columns are read by position below: 0 is _ID, 1 is TITLE, 4 is SUMMARY_COUNT and 5 is
		// NOTES.
		final String GROUP_PROJECTION[]= new String[] {
			    Groups._ID,
			    Groups.TITLE,
			    ContactsContract.Groups.SYSTEM_ID,
			    ContactsContract.Groups.GROUP_VISIBLE, // Visible
			    ContactsContract.Groups.SUMMARY_COUNT, // Member count
			    ContactsContract.Groups.NOTES
			};

		String selection = Groups.DELETED + " = 0";
		Cursor groups = mActivity.managedQuery(
			    ContactsContract.Groups.CONTENT_SUMMARY_URI, 
			    GROUP_PROJECTION, 
			    selection, 
			    null, 
			    Groups.TITLE + " ASC"
			);
		
		if(groups.moveToFirst())
		{
			do {
				Util.AutoLog("GroupId = " + groups.getInt(0));
				Util.AutoLog("Title =" + groups.getString(1));
	            Util.AutoLog("Dataset =" + groups.getString(5));
	            Log.v(TAG, "SummaryCount = " + groups.getInt(4));;
	            
	            int nSummaryCount = groups.getInt(4);
	            // Groups with no members are dropped, so a group whose SUMMARY_COUNT is 0 never
	            // appears in the returned list.
	            if(nSummaryCount > 0)
	            {
	            	int groupId = groups.getInt(0);
	            	String groupName = groups.getString(1);
	            	retList.add(new GroupItem(groupId, groupName, nSummaryCount) );
	            }
	        } while(groups.moveToNext());
		}
		return retList;
	}

	public List<GroupMember> getGroupMemberList(int groupId)
	{
		List<GroupMember> retList = new ArrayList<GroupMember>();
		// Get All Contacts of this Group
		String[] projection = new String[] {
			    ContactsContract.Data.CONTACT_ID,
			};
		
		// The group id is concatenated into the selection, so any data row whose GROUP_ROW_ID
		// column equals it is returned, and only its CONTACT_ID column is read.
		Cursor c = this.mActivity.getContentResolver().query(
			    ContactsContract.Data.CONTENT_URI,
			    projection, //projection
			    ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=" + groupId ,    //selection
			    null,    //selection values
			    null     //order null
			    );

		if(c.moveToFirst() )
		{
			Util.AutoLog("GROUPID =" + groupId);
			do
			{
				Util.AutoLog("contactId =" + c.getString(0));
		    	// Passing a selection overrides the default in getPhoneContacts and narrows it to
		    	// phone rows of this one contact.
		    	String selection = Phone.MIMETYPE + " = '" + Phone.CONTENT_ITEM_TYPE + "' AND " + Phone.CONTACT_ID + " = " + c.getString(0);
		    	Cursor contactMember = getPhoneContacts(mActivity, selection, null, null);
		    	
		    	// A group member with no phone row is skipped and is not added to the result.
		    	if(contactMember.getCount() > 0)
		    	{
		    		// Only the first phone row in display-name order is used, so a contact's other
		    		// numbers are ignored.
		    		contactMember.moveToFirst();
		    		long contactId = contactMember.getLong(5);
		    		long rawcontactId = contactMember.getLong(4);
		    		String name = contactMember.getString(1);
		    		// stripSeparators drops formatting characters, e.g. "(555) 123-4567" becomes
		    		// "5551234567".
		    		String number = PhoneNumberUtils.stripSeparators(contactMember.getString(2));
		    		int type = contactMember.getInt(3);
		    		retList.add(new GroupMember(contactId, rawcontactId, name, number, type) );
		    		Util.AutoLog("Name. " + contactMember.getString(1));
					Util.AutoLog("Contact No. " + contactMember.getString(2));
					Util.AutoLog("Raw Contact Id " + contactMember.getString(4));
		    	}
			} while(c.moveToNext());
		}
		c.close();

		return retList;
	}
	
	public int getGroupMemberCount(int groupId)
	{
		int retVal = 0;
		String[] projection = new String[] {
			    ContactsContract.Data.CONTACT_ID,
			};
		
		Cursor c = this.mActivity.getContentResolver().query(
			    ContactsContract.Data.CONTENT_URI,
			    projection, //projection
			    ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=" + groupId ,    //selection
			    null,    //selection values
			    null     //order null
			    );

		// With no matching rows moveToFirst is false and 0 is returned; otherwise the count is the
		// number of membership data rows.
		if(c.moveToFirst() )
		{
			retVal	= c.getCount();
		}
		c.close();
		return retVal;
	}
	
	
	/**
	 * Get Phone Contact with Default Custom Condition
	 * return:
	 * 		[0] - _ID
	 * 		[1] - DISPLAY_NAME
	 * 		[2] - NUMBER
	 * 		[3] - Type
	 * 		[4] - RAW_CONTACT_ID
	 * 		[5] - CONTACT_ID
	 */
	public Cursor getPhoneContacts(Activity ct, String selection, String[] selectionArgs, String sortOrder)
	{
		Cursor retCur;
        Uri phonesUri = ContactsContract.Data.CONTENT_URI;
        // A null selection falls back to all phone rows of every contact.
        if(selection == null)
        	selection = Phone.MIMETYPE + " = '" + Phone.CONTENT_ITEM_TYPE + "'";
        final String projection[] = new String[] { 
        		Phone._ID, 
        		Phone.DISPLAY_NAME,
        		Phone.NUMBER,
	        	Phone.TYPE,
	        	ContactsContract.Data.RAW_CONTACT_ID,
	        	ContactsContract.Data.CONTACT_ID
        };
        // A null sort order falls back to display name, which decides which phone row
        // getGroupMemberList treats as first.
        if(sortOrder == null)
        	sortOrder = Phone.DISPLAY_NAME;
        retCur = ct.managedQuery(phonesUri, projection, selection, selectionArgs, sortOrder);
        return retCur;
	}
	
}
