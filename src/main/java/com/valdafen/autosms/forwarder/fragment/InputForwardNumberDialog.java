/*
 * Dialog for editing the comma-separated forward numbers kept under the PKEY_FORWARD_NUM
 * preference. The field starts from the stored value. The contacts button opens
 * MultiContactsPicker through the hosting activity, and the picked names come back in
 * onActivityResult, which appends them to the field. OK commits the text and calls refreshListView
 * on the target fragment, so the dialog must be shown with a ForwarderPrefFragment target, as
 * showDialog does.
 */
package com.valdafen.autosms.forwarder.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.valdafen.autosms.MultiContactsPicker;
import com.valdafen.autosms.R;

import java.util.ArrayList;

public class InputForwardNumberDialog extends DialogFragment{
    
	EditText etFwdNumbers;		
	private SharedPreferences sp;
	private String key;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		key=getString(R.string.PKEY_FORWARD_NUM);

        int style = DialogFragment.STYLE_NORMAL, theme = 0;
        setStyle(style, theme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	View view = View.inflate(getActivity(), R.layout.forward_num_input_layout, null);
		
		etFwdNumbers = (EditText) view.findViewById(R.id.etFwdNumbers);
		etFwdNumbers.setText(sp.getString(key, ""));
		
		ImageButton btContacts = (ImageButton) view.findViewById(R.id.imgBtContacts);
		btContacts.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						MultiContactsPicker.class);
				// Started from the activity rather than from this fragment, so the result reaches
				// the activity first; ForwarderPrefFragment forwards it to this dialog.
				getActivity().startActivityForResult(intent,
						ForwarderPrefFragment.FWD_NUM_REQUEST_CODE);				
			}
		});

		AlertDialog.Builder alb = new AlertDialog.Builder(
				getActivity());
		alb.setTitle(R.string.PTIT_FORWARD_NUM);
		alb.setView(view);

		alb.setPositiveButton(R.string.TEXT_OK, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Saves the field text as typed, without trimming, then refreshes the settings
				// list.
				sp.edit().putString(key, etFwdNumbers.getText().toString()).commit();
				((ForwarderPrefFragment) getTargetFragment()).refreshListView();
			}
		});

		alb.setNegativeButton(R.string.TEXT_CANCEL, null);		
		
        return alb.create();
    }
    
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	 // append the picked contacts that are not in the field yet
    	 if(resultCode == Activity.RESULT_OK && requestCode == ForwarderPrefFragment.FWD_NUM_REQUEST_CODE){
    		 if(data != null){
	     		ArrayList<String> names = data.getStringArrayListExtra("Names");
	     		StringBuilder buf = new StringBuilder();
	     		// Example: a field of "123," becomes "123, " before any names, "123" also becomes
	     		// "123, ", and an empty field adds nothing. Each new name is followed by ", ". A
	     		// name already contained anywhere in the original text, even as part of another
	     		// entry, is skipped.
	     		String temp = etFwdNumbers.getText().toString().trim();
	     		buf.append(temp);
	     		if(temp.length()>0){
		     		if(temp.charAt(temp.length() - 1) != ','){
		     			buf.append(", ");
		     		}
		     		else{
		     			buf.append(" ");
		     		}
	     		}
	     		for (int i = 0; i < names.size(); i++) {
	     			String name = names.get(i);
	     			if (!temp.contains(name)) {
	     				
	     				buf.append(name);
	     				buf.append(", ");
	     				
	     			}
	     		}
	     		etFwdNumbers.setText(buf.toString());
    		 }
    	}
	}
    
}
