/*
 * Hosts one screen at a time in the details pane and routes the shared title bar, action bars and
 * back key to it. A menu id goes through newFragment to a fragment, which replaces the shown one.
 * The title is then taken from the menu item, and only the title buttons that the fragment's
 * interfaces call for are shown. A click reaches the current fragment only when it implements the
 * matching listener interface. currentId is saved so that the same screen returns after a restart.
 */
package com.valdafen.autosms.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdafen.autosms.AutoSmsInit;
import com.valdafen.autosms.BackupFragment;
import com.valdafen.autosms.Consts;
import com.valdafen.autosms.HistoryFragment;
import com.valdafen.autosms.LicenceChecker;
import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;
import com.valdafen.autosms.autoreply.fragment.ProfilePrefFragment;
import com.valdafen.autosms.diagnosis.fragment.DiagnosisFragment;
import com.valdafen.autosms.forwarder.fragment.ForwarderPrefFragment;
import com.valdafen.autosms.instant.fragment.InstantMessageFragment;
import com.valdafen.autosms.main.dummy.DummyContent;
import com.valdafen.autosms.reader.fragment.SmsReaderFragment;
import com.valdafen.autosms.scheduler.fragment.BirthdayFragment;
import com.valdafen.autosms.scheduler.fragment.ScheduleFragment;
import com.valdafen.autosms.slidingmenu.SlidingMenu;
import com.valdafen.autosms.template.fragment.GroupTemplateFragment;
import com.valdafen.autosms.template.fragment.MessageTemplateFragment;

/**
 * The main screen: the sliding menu of screens, a title bar whose buttons go to the screen shown,
 * and that screen. The "fragment_name" extra names the screen to show.
 */
public class ItemListActivity extends FragmentActivity implements ItemListFragment.Callbacks, View.OnClickListener {

	/**
	 * Implementing one of these interfaces is what routes that button's clicks to a screen; for
	 * the add, delete, sort and overflow title buttons it also makes the button visible.
	 */
	public interface OnTitleButtonActClickListener {
		void onTitleButtonAddClick(View v);
	}

	public interface OnTitleButtonDeleteClickListener {
		void onTitleButtonDeleteClick(View v);
	}

	public interface OnTitleButtonSortClickListener {
		void onTitleButtonSortClick(View v);
	}

	public interface OnActionButtonSelectClickListener {
		void onActionButtonSelectClick(View v);
	}

	public interface OnActionButtonDeleteClickListener {
		void onActionButtonDeleteClick(View v);
	}

	public interface OnActionButtonSendClickListener {
		void onActionButtonSendClick(View v);
	}

	public interface OnActionButtonEditClickListener {
		void onActionButtonEditClick(View v);
	}

	public interface OnActionButtonCopyClickListener {
		void onActionButtonCopyClick(View v);
	}

	public interface OnActionButtonPauseClickListener {
		void onActionButtonPauseClick(View v);
	}

	/**
	 * Returns true when the screen used the back key itself, which stops the menu and the activity
	 * from handling it.
	 */
	public interface OnBackKeyPressedListener {
		boolean onBackKeyPressed();
	}

	public interface OnOverFlowButtonClickListener {
		void onOverFlowButtonClick(View v);
	}

	/**
	 * Screen shown when neither the intent nor the saved state names one.
	 */
	private static final String DEFAULT_FRAGMENT = "rply";

	public Button btActionButton2;
	public SlidingMenu slidingMenu;
	public boolean mPermanentTwoPanel = false;

	private AutoSmsInit autoSmsInit;
	private LicenceChecker licenceChecker;
	private Fragment currentFragment;
	/**
	 * Menu id of the shown screen, saved in onSaveInstanceState; null until a screen is chosen.
	 */
	private String currentId;
	private View llMainTitle, llDeleteBar, llMoreBar;
	private TextView tvTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.onActivityCreateSetTheme(this);
		Util.setLocale(getBaseContext());
		setContentView(R.layout.activity_item_list);

		slidingMenu = new SlidingMenu(this, (RelativeLayout) findViewById(R.id.rlRoot));
		// The menu list fragment comes from the layout, so setContentView must already have run.
		slidingMenu.setMenuListFragment((ItemListFragment) getSupportFragmentManager().findFragmentById(R.id.item_list));

		llMainTitle = findViewById(R.id.llMainTitle);
		llDeleteBar = findViewById(R.id.llDeleteBar);
		llMoreBar = findViewById(R.id.llMoreBar);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		btActionButton2 = (Button) findViewById(R.id.btActionButton2);
		// All title and action buttons share this activity as listener, and onClick tells them
		// apart by view id.
		for (int id : new int[] { R.id.btMenu, R.id.btTitleAdd, R.id.btTitleDelete, R.id.btTitleSort, R.id.btOverFlow,
				R.id.btActionButton1, R.id.btActionButton2, R.id.btActionSend, R.id.btActionEdit, R.id.btActionCopy,
				R.id.btActionPause })
			findViewById(id).setOnClickListener(this);

		autoSmsInit = new AutoSmsInit(this, this);
		autoSmsInit.checkForFirstTimeUpdate();
		licenceChecker = new LicenceChecker(this, this);
		licenceChecker.startCheck();

		String id = getIntent().getStringExtra("fragment_name");
		// The intent's screen wins over the saved one; an id with no screen selects nothing and
		// leaves the details pane empty.
		if (id == null && savedInstanceState != null)
			id = savedInstanceState.getString("fragment_name");
		onItemSelected(id != null ? id : DEFAULT_FRAGMENT);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest intent; an intent without a screen id
		// keeps the current screen.
		setIntent(intent);
		String id = intent.getStringExtra("fragment_name");
		if (id != null)
			onItemSelected(id);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("fragment_name", currentId);
	}

	@Override
	protected void onDestroy() {
		slidingMenu.onDestroy();
		licenceChecker.onDestroy();
		super.onDestroy();
	}

	/**
	 * The screen of a menu id, or null for an id that has none.
	 */
	private static Fragment newFragment(String id) {
		if (id.equals("rply"))
			return new ProfilePrefFragment();
		// Both history ids share HistoryFragment, with 0 for reply history and 1 for forward
		// history; "sch" and "schhis" likewise share ScheduleFragment.
		if (id.equals("rplyhis") || id.equals("fwdhis"))
			return HistoryFragment.newInstance(id.equals("rplyhis") ? 0 : 1, null);
		if (id.equals("fwd"))
			return new ForwarderPrefFragment();
		if (id.equals("grptpl"))
			return new GroupTemplateFragment();
		if (id.equals("sch") || id.equals("schhis"))
			return ScheduleFragment.newInstance(id.equals("sch") ? "schedule" : "history", null);
		// While SHOW_BIRTHDAY_SCHEDULE is off this id maps to null, in line with the menu, which
		// then leaves its row out.
		if (id.equals("bday") && Consts.SHOW_BIRTHDAY_SCHEDULE)
			return BirthdayFragment.newInstance("birthday", null);
		if (id.equals("rdr"))
			return new SmsReaderFragment();
		if (id.equals("inst"))
			return new InstantMessageFragment();
		if (id.equals("msgtpl"))
			return new MessageTemplateFragment();
		if (id.equals("bkup"))
			return new BackupFragment();
		if (id.equals("diag"))
			return new DiagnosisFragment();
		return null;
	}

	@Override
	public void onItemSelected(String id) {
		Fragment fragment = newFragment(id);
		// An id with no screen, such as the header id "auto", changes nothing: the shown screen,
		// title and saved id all stay.
		if (fragment == null)
			return;
		currentId = id;
		currentFragment = fragment;
		// commitAllowingStateLoss lets a selection made after the state was saved go through
		// instead of throwing, though that change can be lost if the activity is recreated.
		getSupportFragmentManager().beginTransaction().replace(R.id.details, fragment).commitAllowingStateLoss();
		DummyContent.DummyItem item = DummyContent.ITEM_MAP.get(id);
		// Ids missing from the menu map fall back to the app name as title.
		tvTitle.setText(item != null ? item.title : getString(R.string.app_name));
		showMainTitleBar();
		if (slidingMenu.isVisible())
			slidingMenu.hideMenu();
	}

	public void showMainTitleBar() {
		llMainTitle.setVisibility(View.VISIBLE);
		llDeleteBar.setVisibility(View.GONE);
		llMoreBar.setVisibility(View.GONE);
		// Each title button is shown only when the new screen implements its listener, so every
		// screen change resets which buttons are visible.
		showIf(R.id.btTitleAdd, currentFragment instanceof OnTitleButtonActClickListener);
		showIf(R.id.btTitleDelete, currentFragment instanceof OnTitleButtonDeleteClickListener);
		showIf(R.id.btTitleSort, currentFragment instanceof OnTitleButtonSortClickListener);
		showIf(R.id.btOverFlow, currentFragment instanceof OnOverFlowButtonClickListener);
	}

	/**
	 * The delete and more bars each hide the other two bars; only showMainTitleBar sets the title
	 * buttons to match the screen again.
	 */
	public void showDeleteActionBar() {
		llMainTitle.setVisibility(View.GONE);
		llMoreBar.setVisibility(View.GONE);
		llDeleteBar.setVisibility(View.VISIBLE);
	}

	public void showMoreActionBar() {
		llMainTitle.setVisibility(View.GONE);
		llDeleteBar.setVisibility(View.GONE);
		llMoreBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Joins the add and delete buttons of a screen's own layout (delete 0 for none) to its title-bar
	 * actions, so that they work under each host that shows the screen. Delete mode needs this
	 * screen's bars, so under another host the delete button is hidden.
	 */
	public static void joinLayoutButtons(final Fragment f, View layout, final int add, int delete) {
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any click other than the add button is taken as delete, since only those two
				// views get this listener; f must implement the add interface, and the delete one
				// too when delete is non-zero, or the cast fails.
				if (v.getId() == add)
					((OnTitleButtonActClickListener) f).onTitleButtonAddClick(v);
				else
					((OnTitleButtonDeleteClickListener) f).onTitleButtonDeleteClick(v);
			}
		};
		layout.findViewById(add).setOnClickListener(click);
		if (delete == 0)
			return;
		if (f.getActivity() instanceof ItemListActivity)
			layout.findViewById(delete).setOnClickListener(click);
		else
			layout.findViewById(delete).setVisibility(View.GONE);
	}

	private void showIf(int id, boolean show) {
		findViewById(id).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		Fragment f = currentFragment;
		int id = v.getId();
		// The menu button toggles the sliding menu; any other button does nothing unless the
		// current screen implements that button's listener.
		if (id == R.id.btMenu) {
			if (slidingMenu.isVisible())
				slidingMenu.hideMenu();
			else
				slidingMenu.showMenu();
		} else if (id == R.id.btTitleAdd && f instanceof OnTitleButtonActClickListener)
			((OnTitleButtonActClickListener) f).onTitleButtonAddClick(v);
		else if (id == R.id.btTitleDelete && f instanceof OnTitleButtonDeleteClickListener)
			((OnTitleButtonDeleteClickListener) f).onTitleButtonDeleteClick(v);
		else if (id == R.id.btTitleSort && f instanceof OnTitleButtonSortClickListener)
			((OnTitleButtonSortClickListener) f).onTitleButtonSortClick(v);
		else if (id == R.id.btOverFlow && f instanceof OnOverFlowButtonClickListener)
			((OnOverFlowButtonClickListener) f).onOverFlowButtonClick(v);
		else if (id == R.id.btActionButton1 && f instanceof OnActionButtonSelectClickListener)
			((OnActionButtonSelectClickListener) f).onActionButtonSelectClick(v);
		else if (id == R.id.btActionButton2 && f instanceof OnActionButtonDeleteClickListener)
			((OnActionButtonDeleteClickListener) f).onActionButtonDeleteClick(v);
		else if (id == R.id.btActionSend && f instanceof OnActionButtonSendClickListener)
			((OnActionButtonSendClickListener) f).onActionButtonSendClick(v);
		else if (id == R.id.btActionEdit && f instanceof OnActionButtonEditClickListener)
			((OnActionButtonEditClickListener) f).onActionButtonEditClick(v);
		else if (id == R.id.btActionCopy && f instanceof OnActionButtonCopyClickListener)
			((OnActionButtonCopyClickListener) f).onActionButtonCopyClick(v);
		else if (id == R.id.btActionPause && f instanceof OnActionButtonPauseClickListener)
			((OnActionButtonPauseClickListener) f).onActionButtonPauseClick(v);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// the support library hands on the requests of fragments; these the screens asked for themselves
		if (requestCode == 99)
			autoSmsInit.onActivityResult(requestCode, resultCode, data);
		// The support library puts a fragment's index in the upper 16 bits when a fragment starts
		// a request and passes those results to it in super.onActivityResult. Zero upper bits
		// therefore mean the activity itself started the request. The forward-number result and
		// request 1 only go to their own screen, so a result that comes back after the screen has
		// changed is dropped.
		if ((requestCode >> 16) == 0 && (requestCode == ForwarderPrefFragment.FWD_NUM_REQUEST_CODE
				&& currentFragment instanceof ForwarderPrefFragment || requestCode == 1 && currentFragment instanceof InstantMessageFragment))
			currentFragment.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back goes first to the screen, then closes an open menu, and only then leaves the
		// activity.
		if (currentFragment instanceof OnBackKeyPressedListener
				&& ((OnBackKeyPressedListener) currentFragment).onBackKeyPressed())
			return;
		if (slidingMenu.isVisible())
			slidingMenu.hideMenu();
		else
			super.onBackPressed();
	}
}
