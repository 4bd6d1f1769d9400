/*
 * Hosts a title tab strip fragment beside a detail frame and swaps the detail content whenever the
 * tab strip reports a selection. onCreate sets up two tabs and registers this activity as their
 * listener before choosing tab 0. OnTabSelect maps the tab index to a new fragment, either profile
 * preferences or history, and hands each one the tab fragment. showFragment then places that
 * fragment into the detail frame.
 */
package com.valdafen.autosms.autoreply;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.valdafen.autosms.HistoryFragment;
import com.valdafen.autosms.R;
import com.valdafen.autosms.TitleTabsFragment;
import com.valdafen.autosms.Util;
import com.valdafen.autosms.autoreply.fragment.ProfilePrefFragment;

public class AutoReplyTabFragActivity extends  FragmentActivity implements
		TitleTabsFragment.OnTabSelectListener
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Theme and locale are applied before setContentView so that the inflated layout and its
		// strings use them.
		Util.onActivityCreateSetTheme(this);
		Util.setLocale(this);
		setContentView(R.layout.tab_fragment_layout);

		// Fragment
		TitleTabsFragment titleFrag = (TitleTabsFragment) getSupportFragmentManager()
				.findFragmentById(R.id.titles);

		titleFrag.setNumberOfTabs(2);
		titleFrag.setTabTile(0, getString(R.string.TEXT_Profile));
		titleFrag.setTabTile(1, getString(R.string.TEXT_HISTORY));
		titleFrag.setOnTabSelectListener(this);

		titleFrag.setCurrentTab(0);

	}
	
	public void showFragment(Fragment frag)
	{

		// Execute a transaction, replacing any existing fragment
		// with this one inside the frame.
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		// Whatever fragment sits in the details frame is removed and replaced, so only one detail
		// fragment is shown at a time.
		ft.replace(R.id.details, frag);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();

	}

	@Override
	public void OnTabSelect(int index)
	{
		TitleTabsFragment menuFrag = (TitleTabsFragment) getSupportFragmentManager()
				.findFragmentById(R.id.titles);

		// Only indexes 0 and 1 are handled; any other index leaves the detail frame unchanged.
		switch(index)
		{
			case 0: showFragment(ProfilePrefFragment
						.newInstance(menuFrag));
					break;
			case 1: showFragment(HistoryFragment.newInstance(0, menuFrag));
					break;
		}
	}
	
	

}
