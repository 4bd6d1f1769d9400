/*
 * Shows the apps Diagnosis reports as SMS receiver conflicts, building the list when the
 * fragment's view is created.
 */
package com.valdafen.autosms.diagnosis.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.valdafen.autosms.MyDatabase;
import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;
import com.valdafen.autosms.diagnosis.Diagnosis;

public class DiagnosisFragment extends Fragment {

	private Context mContext;
	private ListView lv;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.v("OnActivityCreated", "true");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.v("OnCreateView", "true");
		// Theme and locale are applied through Util before the layout is inflated; the MyDatabase
		// instance is created but not kept.
		mContext = getActivity().getBaseContext();
		new MyDatabase(mContext);
		Util.onActivityCreateSetTheme(getActivity());
		Util.setLocale(mContext);

		View v1 = inflater.inflate(R.layout.diagnosis_layout, null);

		Diagnosis diag = new Diagnosis(mContext);
		// These keys must match the ones Diagnosis puts in each map and pair with text1 and text2
		// in the item layout; the list is built on this thread during view creation.
		String[] from = { "appname", "rawdesc" };
		SimpleAdapter DiagAdapter = new SimpleAdapter(mContext,
				diag.getConflictAppList(), R.layout.diagnosis_item_layout,
				from, new int[] { R.id.text1, R.id.text2 });
		lv = (ListView) v1.findViewById(R.id.listView1);
		lv.setAdapter(DiagAdapter);

		return v1;
	}
}
