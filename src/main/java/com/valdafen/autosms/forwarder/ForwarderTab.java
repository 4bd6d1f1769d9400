/*
 * Two-tab screen for forwarding, with a setup tab running ForwarderPref and a history tab running
 * History on the "fwd_history" table. onCreate converts fixed sizes to pixels by screen density
 * and styles both tab indicators the same way. The overflow button opens a popup menu only while
 * the history tab is current. Choosing its save item calls History.saveHistory.
 */
package com.valdafen.autosms.forwarder;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.valdafen.autosms.History;
import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;
import com.u1aryz.android.lib.newpopupmenu.MenuItem;
import com.u1aryz.android.lib.newpopupmenu.PopupMenu;

public class ForwarderTab extends TabActivity implements View.OnClickListener,
		PopupMenu.OnItemSelectedListener
{
	/**
	 * Menu item id, used both when the item is added and in the onItemSelected switch.
	 */
	private final int SAVE_HISTORY = 0;

	private ImageButton btOverFlow;

	private TabHost tabHost;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before any content is set, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Util.onActivityCreateSetTheme(this);
		Util.setLocale(getBaseContext());
		setContentView(R.layout.setup_tab_layout);

		btOverFlow = (ImageButton) findViewById(R.id.btOverFlow);
		btOverFlow.setOnClickListener(this);

		// Density converts the dp values below into pixels, truncated by the int cast. At density
		// 1.5, padding is 15, side padding is 7, tab height is 67 and width is 150.
		float scale = getResources().getDisplayMetrics().density;
		int ipadding = (int) (10 * scale);
		int ipaddingLR = (int) (5 * scale);
		Resources res = getResources(); // Resource object to get Drawables
		tabHost = getTabHost(); // The activity TabHost
		TabHost.TabSpec spec; // Resusable TabSpec for each tab
		Intent intent; // Reusable Intent for each tab

		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, ForwarderPref.class);


		spec = tabHost
				.newTabSpec("setup")
				.setIndicator(getString(R.string.TEXT_SETUP))
				.setContent(intent);
		tabHost.addTab(spec);

		// Do the same for the other tabs
		intent = new Intent().setClass(this, History.class);
		intent.putExtra(History.EXTRA_HISTROY_TABLE_NAME,
				"fwd_history");

		spec = tabHost
				.newTabSpec("history")
				.setIndicator(getString(R.string.TEXT_HISTORY))
				.setContent(intent);
		tabHost.addTab(spec);

		// Customize height of tab
		tabHost.getTabWidget().getChildAt(0).getLayoutParams().height = (int) (45 * scale);
		tabHost.getTabWidget().getChildAt(0)
				.setBackgroundDrawable(res.getDrawable(Util.iTabDrawbleResource));

		// The title view is looked up from each tab indicator and restyled to be uppercase, 16 in
		// size, padded, and given the colour list parsed below.
		TextView tabTitle = ((TextView) tabHost.getTabWidget()
				.getChildTabViewAt(0).findViewById(android.R.id.title));
		// This stays null if the colour XML cannot be parsed.
		ColorStateList cslTab = null;
		try
		{
			cslTab = ColorStateList.createFromXml(res,
					res.getXml(R.color.tab_title_color));
		}
		catch (Exception e)
		{
		}
		tabTitle.setText(tabTitle.getText().toString().toUpperCase());
		tabTitle.setTextSize(16);
		tabTitle.setPadding(ipaddingLR, ipadding, ipaddingLR, ipadding);
		tabTitle.setTextColor(cslTab);
		tabTitle.setTextAppearance(this, R.style.TabTitleBold);

		tabHost.getTabWidget().getChildAt(0).getLayoutParams().width = (int) (100 * scale);

		// Tab 1 is given the same height, background, title style and width as tab 0.
		tabHost.getTabWidget().getChildAt(1).getLayoutParams().height = (int) (45 * scale);
		tabHost.getTabWidget().getChildAt(1)
				.setBackgroundDrawable(res.getDrawable(Util.iTabDrawbleResource));
		tabTitle = ((TextView) tabHost.getTabWidget().getChildTabViewAt(1)
				.findViewById(android.R.id.title));
		tabTitle.setText(tabTitle.getText().toString().toUpperCase());
		tabTitle.setTextSize(16);
		tabTitle.setPadding(ipaddingLR, ipadding, ipaddingLR, ipadding);
		tabTitle.setTextColor(cslTab);
		tabTitle.setTextAppearance(this, R.style.TabTitleBold);

		// Customize width of tab
		tabHost.getTabWidget().getChildAt(1).getLayoutParams().width = (int) (100 * scale);


		tabHost.setCurrentTab(0);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}


	 /**
	  * The overflow button reacts only on tab 1, history; on any other tab a click does nothing.
	  */
	 public void onClick(View v)
	 {
		 switch (tabHost.getCurrentTab())
			{
			case 1:
				// history
				showHistoryPopupMenu();
				break;
				
			default :
				break;
			}

	 }

	private void showHistoryPopupMenu()
	{
		PopupMenu menu = new PopupMenu(this, Util.iPopMenuPanelBgIndex);
		menu.setOnItemSelectedListener(this);

		menu.add(SAVE_HISTORY, R.string.MTIT_SAVE_HISTORY).setIcon(
				getResources().getDrawable(R.drawable.ic_menu_save));

		menu.show(null, 0);
	}

	/**
	 * Only the save item is handled, and it saves through History using this activity.
	 */
	@Override
	public void onItemSelected(MenuItem item)
	{
		 int id = item.getItemId();
		 switch (id)
		 {
			case SAVE_HISTORY :
				 History.saveHistory(this);
				 break;
		 }
		
	}
	

}
