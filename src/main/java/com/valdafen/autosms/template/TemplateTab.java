/*
 * Builds a two-tab screen whose tabs host MessageTemplate and GroupTemplate as embedded
 * activities, then restyles each tab indicator. Heights, widths and padding are multiplied by the
 * display density. Each title is uppercased, given size 16, padded, tinted from a colour resource
 * and given a bold style. The first tab is selected at the end.
 */
package com.valdafen.autosms.template;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;

/**
 * 
 * Responsibility: Manage Message Template and Group Listing
 * 
 */
public class TemplateTab extends TabActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Util.onActivityCreateSetTheme(this);
		Util.setLocale(getBaseContext());
		setContentView(R.layout.setup_tab_layout);

		

		// Density turns density-independent sizes into pixels; at density 1.5, padding 10 becomes
		// 15 px, 5 becomes 7 after int truncation of 7.5, height 45 becomes 67 and width 100
		// becomes 150.
		float scale = getResources().getDisplayMetrics().density;

		int ipadding = (int) (10 * scale);
		int ipaddingLR = (int) (5 * scale);
		Resources res = getResources();

		/** TAB CREATION *************************************/

		/** TabHost will have Tabs */
		TabHost tabHost = getTabHost();

		TabHost.TabSpec spec;
		Intent intent;

		// Tab for Message
		intent = new Intent().setClass(this, MessageTemplate.class);
		spec = tabHost
				.newTabSpec("message")
				.setIndicator(this.getString(R.string.TEXT_Message))
				.setContent(intent);
		tabHost.addTab(spec);

		// Tab for Group
		intent = new Intent().setClass(this, GroupTemplate.class);
		spec = tabHost.newTabSpec("group")
				.setIndicator(this.getString(R.string.TEXT_Group))
				.setContent(intent);
		tabHost.addTab(spec);

		// - 1) Tab for Message -//
		tabHost.getTabWidget().getChildAt(0).getLayoutParams().height = (int) (45 * scale);
		// Every tab uses the same background resource chosen in Util.
		tabHost.getTabWidget().getChildAt(0)
				.setBackgroundDrawable(res.getDrawable(Util.iTabDrawbleResource));

		TextView tabTitle = (TextView) tabHost.getTabWidget().getChildTabViewAt(0)
				.findViewById(android.R.id.title);

		ColorStateList cslTab = null;
		// If the XML fails to load, the exception is swallowed and cslTab stays null.
		try {
			cslTab = ColorStateList.createFromXml(res,
					res.getXml(R.color.tab_title_color));
		} catch (Exception e) {
		}

		tabTitle.setText(tabTitle.getText().toString().toUpperCase());
		tabTitle.setTextSize(16);
		tabTitle.setPadding(ipaddingLR, ipadding, ipaddingLR, ipadding);
		tabTitle.setTextColor(cslTab);
		// This is applied last, so any size or colour that the style defines replaces the values
		// set above.
		tabTitle.setTextAppearance(this, R.style.TabTitleBold);

		// Width is set separately from height; both are written into the indicator's existing
		// layout params.
		tabHost.getTabWidget().getChildAt(0).getLayoutParams().width = (int) (100 * scale);

		// - 2) Tab for Group -//
		tabHost.getTabWidget().getChildAt(1).getLayoutParams().height = (int) (45 * scale);
		tabHost.getTabWidget().getChildAt(1)
				.setBackgroundDrawable(res.getDrawable(Util.iTabDrawbleResource));

		tabTitle = (TextView) tabHost.getTabWidget().getChildTabViewAt(1)
				.findViewById(android.R.id.title);
		tabTitle.setText(tabTitle.getText().toString().toUpperCase());
		tabTitle.setTextSize(16);
		tabTitle.setPadding(ipaddingLR, ipadding, ipaddingLR, ipadding);
		tabTitle.setTextColor(cslTab);

		tabTitle.setTextAppearance(this, R.style.TabTitleBold);
		tabHost.getTabWidget().getChildAt(1).getLayoutParams().width = (int) (100 * scale);

		/** END TAB CREATION *************************************/

		tabHost.setCurrentTab(0); // select first tab as default

	}

	public void onClick(View v) {

	}

}
