/*
 * Hosts a three-tab screen whose title strip is a TitleTabsFragment already placed in the layout.
 * onCreate sets three tab titles, registers this activity as the tab listener and selects tab 0.
 * Each selection reaches OnTabSelect, which puts a new fragment into the R.id.details container: a
 * ScheduleFragment in "schedule" or "history" mode, or a BirthdayFragment, each handed the title
 * fragment.
 */
package com.valdafen.autosms.scheduler;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.valdafen.autosms.R;
import com.valdafen.autosms.TitleTabsFragment;
import com.valdafen.autosms.Util;
import com.valdafen.autosms.scheduler.fragment.BirthdayFragment;
import com.valdafen.autosms.scheduler.fragment.ScheduleFragment;

public class ScheduleTabFragActivity extends FragmentActivity implements
		TitleTabsFragment.OnTabSelectListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// These run before setContentView, so any theme and locale they set are already in effect
		// when the layout inflates.
		Util.onActivityCreateSetTheme(this);
		Util.setLocale(this);
		setContentView(R.layout.tab_fragment_layout);

		TitleTabsFragment titleFrag = (TitleTabsFragment) getSupportFragmentManager()
				.findFragmentById(R.id.titles);
		titleFrag.setNumberOfTabs(3);
		titleFrag.setTabTile(0, getString(R.string.TEXT_SCHEDULE));
		titleFrag.setTabTile(1, getString(R.string.TEXT_HISTORY));
		titleFrag.setTabTile(2, getString(R.string.TEXT_Birthday));
		titleFrag.setOnTabSelectListener(this);

		titleFrag.setCurrentTab(0);

	}

	/**
	 * replace removes whatever fragment was in R.id.details, so the pane holds one detail fragment
	 * at a time; commit only schedules the transaction rather than running it at once.
	 */
	public void showFragment(Fragment frag) {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.replace(R.id.details, frag);

		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}

	@Override
	public void OnTabSelect(int index) {
		TitleTabsFragment menuFrag = (TitleTabsFragment) getSupportFragmentManager()
				.findFragmentById(R.id.titles);
		// Indexes follow the titles set in onCreate; any other index leaves the current detail
		// fragment in place.
		switch (index) {
		case 0:
			showFragment(ScheduleFragment.newInstance("schedule", menuFrag));
			break;
		case 1:
			showFragment(ScheduleFragment.newInstance("history", menuFrag));
			break;
		case 2:
			showFragment(BirthdayFragment.newInstance("birthday", menuFrag));
			break;

		default:
			break;

		}
	}

}
