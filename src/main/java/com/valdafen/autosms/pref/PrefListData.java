/*
 * Builds a settings screen from a static list of entries, where each entry's category code picks
 * how its row looks: section heading, plain link, checkbox or toggle. For each row the adapter
 * first resets a recycled view to a blank state, then shows only the parts that the category
 * needs. Checkbox and toggle states are read from the default shared preferences, with the entry's
 * defaultValue used when the key is absent. Tapping a row flips its checkbox or toggle, stores the
 * new boolean under the entry's key and reports the view, the entry and the new state to one
 * static listener.
 */
package com.valdafen.autosms.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;

import java.util.ArrayList;
import java.util.List;

public class PrefListData {

	/**
	 * Category codes, compared in the item constructor, in getView and in the click handler.
	 */
	public final static int CATEGORY_PREF = 0;
	public final static int SCREEN_PREF = 1;
	public final static int CHECKBOX_PREF = 2;
	public final static int TOGGLE_PREF = 3;

	public static class PrefListItem {
		public String key;
		/**
		 * Only the exact string "true" counts as true, and anything else as false; it must be
		 * non-null for checkbox and toggle rows, since equals is called on it.
		 */
		public String defaultValue;
		public String title;
		public String description;
		public int icon;
		public int category;
		/**
		 * Honoured for link, checkbox and toggle rows only; heading rows never show the top
		 * divider.
		 */
		public boolean showTopDivider = false;

		public PrefListItem(int category, String key, String defaultValue,
				String title, String description, int entryIcon,
				boolean showTopDivider) {
			this.category = category;
			this.key = key;
			this.defaultValue = defaultValue;
			// Heading titles are stored in upper case, so "General" becomes "GENERAL"; title must
			// be non-null for headings.
			if (this.category == CATEGORY_PREF) {
				this.title = title.toUpperCase();
			} else {
				this.title = title;
			}
			this.description = description;
			this.icon = entryIcon;
			this.showTopDivider = showTopDivider;

		}
	}

	/**
	 * While null, a tap still flips and stores the value but is not reported.
	 */
	public static OnPrefItemSelectedListener mItemSelectedListener = null;

	static public void setOnPrefItemSelectedListener(
			OnPrefItemSelectedListener l) {
		mItemSelectedListener = l;
	};

	public static interface OnPrefItemSelectedListener {
		public void OnItemSeleted(View v, PrefListItem prefListItem,
				boolean isChecked);
	}

	public static List<PrefListItem> ITEMS = new ArrayList<PrefListItem>();

	public static void addItem(PrefListItem item) {
		ITEMS.add(item);
	}

	public static void clearItem() {
		ITEMS.clear();
	}

	public static class PrefListAdapter extends BaseAdapter {

		private Context mContext;
		/**
		 * Used both to read row states in getView and to write new states in the click handler.
		 */
		private SharedPreferences sp;

		public PrefListAdapter(Context context) {
			mContext = context;
			sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		}

		@Override
		public int getCount() {
			return ITEMS.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		private class ViewHolder {
			View vTopDivider;
			View vBottomDivider;
			ImageView imgIcon;
			TextView tvTitle;
			TextView tvCatTitle;
			TextView tvDesc;
			CheckBox cbCheckBox;
			RelativeLayout rlPrefItemMain;
			ViewGroup rlPrefItem;
			TextView tvDummy;
			ToggleButton toggle1;
		}

		/**
		 * Brings every part of a recycled row back to a hidden, disabled baseline so nothing from
		 * the entry it showed before carries over. The checkbox and the dummy view are INVISIBLE,
		 * keeping their space, while the other parts are GONE. The outer rlPrefItem is enabled
		 * again because heading rows disable it.
		 */
		private void setInvisible(ViewHolder vh) {
			vh.vTopDivider.setVisibility(View.GONE);
			vh.vBottomDivider.setVisibility(View.GONE);
			vh.imgIcon.setVisibility(View.GONE);
			vh.tvTitle.setVisibility(View.GONE);
			vh.tvCatTitle.setVisibility(View.GONE);
			vh.tvDesc.setVisibility(View.GONE);
			vh.cbCheckBox.setVisibility(View.INVISIBLE);
			vh.tvDummy.setVisibility(View.INVISIBLE);
			vh.rlPrefItemMain.setEnabled(false);

			vh.rlPrefItem.setEnabled(true);
			
			vh.toggle1.setVisibility(View.GONE);
		}

		/**
		 * Expects the tapped view to be rlPrefItem, holding its entry under the prefitem key and
		 * containing checkbox1 and toggle1.
		 */
		private View.OnClickListener itemListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PrefListItem prefListItem = (PrefListItem) v
						.getTag(R.id.prefitem);
				CheckBox checkBox = (CheckBox) v
						.findViewById(R.id.checkbox1);
				
				ToggleButton toggle = (ToggleButton) v.findViewById(R.id.toggle1);
				
				// Link rows match neither branch below, so they are always reported with false.
				boolean checkBoxClicked = false;
				
				if (prefListItem.category == CHECKBOX_PREF) {
					// The widget is flipped first and its new state is then stored, so an
					// unchecked box becomes checked, stores true and reports true; with a null key
					// nothing is stored and the state lasts only until the row is drawn again.
					checkBox.setChecked(!checkBox.isChecked());
					if (prefListItem.key != null) {
						sp.edit().putBoolean(prefListItem.key,
								checkBox.isChecked()).commit();
					}
					checkBoxClicked = checkBox.isChecked();
				} else if (prefListItem.category == TOGGLE_PREF) {
					toggle.setChecked(!toggle.isChecked());
					if (prefListItem.key != null) {
						sp.edit().putBoolean(prefListItem.key,
								toggle.isChecked()).commit();
					}
					checkBoxClicked = toggle.isChecked();
				}
				
				

				if (mItemSelectedListener != null) {
					mItemSelectedListener
							.OnItemSeleted(v, prefListItem, checkBoxClicked);
				}

			}
		};

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();

				convertView = View.inflate(mContext,
						R.layout.pref_item_layout_2, null);
				vh.vTopDivider = convertView
						.findViewById(R.id.topDivider);
				vh.vBottomDivider = convertView
						.findViewById(R.id.bottomDivider);
				vh.imgIcon = (ImageView) convertView
						.findViewById(R.id.icon);
				vh.tvTitle = (TextView) convertView
						.findViewById(R.id.tvTitle);
				vh.tvCatTitle = (TextView) convertView
						.findViewById(R.id.tvCatTitle);
				vh.tvDesc = (TextView) convertView
						.findViewById(R.id.tvDesc);
				vh.cbCheckBox = (CheckBox) convertView
						.findViewById(R.id.checkbox1);

				vh.rlPrefItemMain = (RelativeLayout) convertView
						.findViewById(R.id.rlPrefItemMain);
				vh.rlPrefItem = (ViewGroup) convertView
						.findViewById(R.id.rlPrefItem);
				
				vh.tvDummy= (TextView) convertView
						.findViewById(R.id.dummy);
				
				vh.toggle1 = (ToggleButton) convertView
						.findViewById(R.id.toggle1);
				
				convertView.setTag(R.id.viewholder, vh);
			} else {
				vh = (ViewHolder) convertView.getTag(R.id.viewholder);
			}

			// Must run before the switch, since each case only turns parts on.
			setInvisible(vh);

			switch (ITEMS.get(position).category) {
			case SCREEN_PREF:
				if (ITEMS.get(position).showTopDivider) {
					vh.vTopDivider.setVisibility(View.VISIBLE);
				}
				if (ITEMS.get(position).icon != 0) {
					vh.imgIcon.setVisibility(View.VISIBLE);
					vh.imgIcon.setImageResource(ITEMS.get(position).icon);
				}
				vh.tvTitle.setVisibility(View.VISIBLE);
				vh.tvTitle.setText(ITEMS.get(position).title);
				vh.tvDesc.setVisibility(View.VISIBLE);
				vh.tvDesc.setText(ITEMS.get(position).description);
				
				vh.rlPrefItemMain.setBackgroundResource(Util.resDiagBottom);

				vh.rlPrefItem
						.setBackgroundResource(R.drawable.bt_list);

				vh.rlPrefItem.setTag(R.id.prefitem,
						ITEMS.get(position));
				vh.rlPrefItem.setOnClickListener(itemListener);

				break;
			case CHECKBOX_PREF:
				if (ITEMS.get(position).showTopDivider) {
					vh.vTopDivider.setVisibility(View.VISIBLE);
				}
				if (ITEMS.get(position).icon != 0) {
					vh.imgIcon.setVisibility(View.VISIBLE);
					vh.imgIcon.setImageResource(ITEMS.get(position).icon);
				}
				vh.tvTitle.setVisibility(View.VISIBLE);
				vh.tvTitle.setText(ITEMS.get(position).title);
				vh.tvDesc.setVisibility(View.VISIBLE);
				vh.tvDesc.setText(ITEMS.get(position).description);

				vh.cbCheckBox.setVisibility(View.VISIBLE);
				
				// A stored value wins; with no stored value, defaultValue "true" gives a checked
				// box.
				vh.cbCheckBox.setChecked(sp.getBoolean(ITEMS.get(position).key,
						ITEMS.get(position).defaultValue.equals("true")));
				
				Util.AutoLog(ITEMS.get(position).key + " " + ITEMS.get(position).defaultValue.equals("true"));

				vh.rlPrefItemMain.setBackgroundResource(Util.resDiagBottom);

				vh.rlPrefItem
						.setBackgroundResource(R.drawable.bt_list);

				vh.rlPrefItem.setTag(R.id.prefitem,
						ITEMS.get(position));
				vh.rlPrefItem.setOnClickListener(itemListener);

				break;
			case TOGGLE_PREF:
				if (ITEMS.get(position).showTopDivider) {
					vh.vTopDivider.setVisibility(View.VISIBLE);
				}
				if (ITEMS.get(position).icon != 0) {
					vh.imgIcon.setVisibility(View.VISIBLE);
					vh.imgIcon.setImageResource(ITEMS.get(position).icon);
				}
				vh.tvTitle.setVisibility(View.VISIBLE);
				vh.tvTitle.setText(ITEMS.get(position).title);
				vh.tvDesc.setVisibility(View.VISIBLE);
				vh.tvDesc.setText(ITEMS.get(position).description);

				// Toggle rows show toggle1 in place of the checkbox, which keeps its space while
				// hidden.
				vh.cbCheckBox.setVisibility(View.INVISIBLE);
				vh.toggle1.setVisibility(View.VISIBLE);
				
				vh.toggle1.setChecked(sp.getBoolean(ITEMS.get(position).key,
						ITEMS.get(position).defaultValue.equals("true")));

				vh.rlPrefItemMain.setBackgroundResource(Util.resDiagBottom);

				vh.rlPrefItem
						.setBackgroundResource(R.drawable.bt_list);

				vh.rlPrefItem.setTag(R.id.prefitem,
						ITEMS.get(position));
				vh.rlPrefItem.setOnClickListener(itemListener);

				break;

			// Headings get no click listener and are disabled, but they are still tagged with
			// their entry; they use the top background and show the bottom divider.
			case CATEGORY_PREF:
				vh.tvDummy.setVisibility(View.GONE);
				vh.cbCheckBox.setVisibility(View.GONE);
				
				vh.vBottomDivider.setVisibility(View.VISIBLE);
				vh.tvCatTitle.setVisibility(View.VISIBLE);
				vh.tvCatTitle.setText(ITEMS.get(position).title);

				vh.rlPrefItemMain.setBackgroundResource(Util.resDiagTop);

				vh.rlPrefItem
						.setBackgroundResource(R.color.Transparent);

				vh.rlPrefItem.setTag(R.id.prefitem,
						ITEMS.get(position));
				vh.rlPrefItem.setOnClickListener(null);

				vh.rlPrefItem.setEnabled(false);

				break;
			// Any other category code leaves the row in the blank state set by setInvisible, with
			// none of the entry's own data shown.
			default:
				break;
			}

			return convertView;
		}
	}
}
