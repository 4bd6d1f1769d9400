/*
 * Shows three toggle buttons that act as mutually exclusive tabs, plus an overflow button, and
 * reports choices to the host through two listener interfaces. Checking a tab calls OnTabSelect
 * with its index. enableToggleTab then unchecks and re-enables the other two, records curTabIndex
 * and scrolls the strip, and the checked tab is disabled. The overflow button passes curTabIndex
 * to OnMenuSelect. setNumberOfTabs, setTabTile and setCurrentTab use views made in onCreateView,
 * so that must run first, and a tab listener must be set before setCurrentTab to receive its
 * callback.
 */
package com.valdafen.autosms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ToggleButton;

public class TitleTabsFragment extends Fragment {
	
	private ToggleButton tbTab0, tbTab1,  tbTab2;
	private ImageButton btOverFlow;
	private HorizontalScrollView hsTabs;
	/**
	 * Stays 0 until a tab is checked, so the overflow button reports tab 0 before any selection.
	 */
	private int curTabIndex;
	
	private OnTabSelectListener mTabSelectListener;
	private OnOverFlowMenuSelectListener mMenuSelectListener;
	
	public interface OnTabSelectListener {
		public void OnTabSelect(int nTabIndex);
	}
	
	public interface OnOverFlowMenuSelectListener {
		public void OnMenuSelect(int nTabIndex);
	}
	
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// initialize UI
		View v = inflater.inflate(R.layout.title_tab_layout, null);
		
		tbTab0 = (ToggleButton)v.findViewById(R.id.btTab0);
		// The tag holds the tab index as an Integer, which the check listener unboxes for
		// OnTabSelect.
		tbTab0.setTag(0);
		tbTab0.setBackgroundResource(Util.iActionbarTabDrawbleResource);
		tbTab0.setOnCheckedChangeListener(tbTabOnCheckedChangeListener);
		tbTab1 = (ToggleButton)v.findViewById(R.id.btTab1);
		tbTab1.setTag(1);
		tbTab1.setBackgroundResource(Util.iActionbarTabDrawbleResource);
		tbTab1.setOnCheckedChangeListener(tbTabOnCheckedChangeListener);
		tab1divider = (View)v.findViewById(R.id.tab1divider);
		// INVISIBLE keeps the dividers' space in the layout, whereas setNumberOfTabs uses GONE for
		// the third tab's divider.
		tab1divider.setVisibility(View.INVISIBLE);
		tbTab2 = (ToggleButton)v.findViewById(R.id.btTab2);
		tbTab2.setTag(2);
		tbTab2.setBackgroundResource(Util.iActionbarTabDrawbleResource);
		tbTab2.setOnCheckedChangeListener(tbTabOnCheckedChangeListener);
		tab2divider = (View)v.findViewById(R.id.tab2divider);
		tab2divider.setVisibility(View.INVISIBLE);

		btOverFlow = (ImageButton)v.findViewById(R.id.btOverFlow);
		btOverFlow.setOnClickListener(btOverFlowOnClickListener);
		
		hsTabs = (HorizontalScrollView)v.findViewById(R.id.hsTabs);
		hsTabs.setSmoothScrollingEnabled(true);
		return v;
	}
	
	/**
	 * Unchecking the other two tabs fires the check listener with false, which it ignores, so no
	 * extra callback occurs. Re-enabling them lets the user pick them again. The scroll x offsets
	 * are 0, 50 and 150 pixels for tabs 0, 1 and 2.
	 */
	private void enableToggleTab(ToggleButton tgButton) {
		if(tgButton == tbTab0) {
			tbTab1.setChecked(false);
			tbTab1.setEnabled(true);
			tbTab2.setChecked(false);
			tbTab2.setEnabled(true);
			curTabIndex = 0;
			hsTabs.smoothScrollTo(0, 0);
		}
		if(tgButton == tbTab1) {
			tbTab0.setChecked(false);
			tbTab0.setEnabled(true);
			tbTab2.setChecked(false);
			tbTab2.setEnabled(true);
			curTabIndex = 1;
			hsTabs.smoothScrollTo(50, 0);
		}
		if(tgButton == tbTab2) {
			tbTab0.setChecked(false);
			tbTab0.setEnabled(true);
			tbTab1.setChecked(false);
			tbTab1.setEnabled(true);
			curTabIndex = 2;
			hsTabs.smoothScrollTo(150, 0);
		}
	}
	
	private android.widget.CompoundButton.OnCheckedChangeListener tbTabOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			ToggleButton tb = (ToggleButton)buttonView;
			if(tb.isChecked()) {
				if(mTabSelectListener!=null) {
					// The callback runs before enableToggleTab, so during it curTabIndex still
					// holds the previous tab.
					mTabSelectListener.OnTabSelect((Integer)tb.getTag());
				}
				enableToggleTab(tb);
				tb.setEnabled(false);	// Disable current selected tab, prevent re-click
			}
		}
	};
	
	private View.OnClickListener btOverFlowOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// With no listener set, a tap does nothing.
			if(mMenuSelectListener!=null)
				mMenuSelectListener.OnMenuSelect(curTabIndex);
		}
	};
	
	private View tab1divider, tab2divider;
	/**
	 * Hides the third tab when fewer than three tabs are used
	 */
	public void setNumberOfTabs(final int number) {
		// A value of 3 or more changes nothing, and nothing here shows the third tab again once it
		// is hidden.
		if(number < 3) { // hide tab 2
			tbTab2.setVisibility(View.GONE);
			tab2divider.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Set tab title
	 * @param index
	 * @param title
	 */
	public void setTabTile(int index, final String title) {
		// The title is upper-cased with the default locale. The same text is used for the checked
		// and unchecked states, so the label does not change when the tab toggles, and setText
		// shows it at once.
		String s = title.toUpperCase();
		switch (index) {
		case 0:
			tbTab0.setText(s);
			tbTab0.setTextOn(s);
			tbTab0.setTextOff(s);
			tbTab0.setPadding(10, 0, 10, 0);
			break;
		case 1:
			tbTab1.setText(s);
			tbTab1.setTextOn(s);
			tbTab1.setTextOff(s);
			tbTab1.setPadding(10, 0, 10, 0);
			break;
		case 2:
			tbTab2.setText(s);
			tbTab2.setTextOn(s);
			tbTab2.setTextOff(s);
			tbTab2.setPadding(10, 0, 10, 0);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Swtich to specified tab
	 * This will overide user current tab selection
	 * @param index
	 */
	public void setCurrentTab(int index) {
		// setChecked(true) runs the check listener, so this fires OnTabSelect and updates the
		// other tabs. A tab that is already checked raises no change and so no callback, and an
		// index outside 0 to 2 is ignored.
		switch (index) {
		case 0:
			tbTab0.setChecked(true);
			break;
		case 1:
			tbTab1.setChecked(true);
			break;
		case 2:
			tbTab2.setChecked(true);
			break;
		default:
			break;
		}
	}
	
	public void setOnTabSelectListener(OnTabSelectListener listener) {
		mTabSelectListener = listener;
	}
	
	public void setOnOverFlowMenuSelectListener(OnOverFlowMenuSelectListener listener) {
		mMenuSelectListener = listener;
	}
}
