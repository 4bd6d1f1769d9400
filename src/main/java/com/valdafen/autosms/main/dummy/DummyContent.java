/*
 * Holds a process-wide list of menu entries and an adapter that draws each one as a row with an
 * icon, a title and an optional subtitle block. addItem and clearItem keep the list and the id map
 * in step, and the adapter reads the list directly on every call, so it holds no copy of its own.
 * A tap on a row or on its subtitle block is passed on as the row position to whichever static
 * listener is set, and is dropped when none is set.
 */
package com.valdafen.autosms.main.dummy;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdafen.autosms.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DummyContent {

	/**
	 * One menu entry; the constructor's content argument becomes title, and toString returns that
	 * title.
	 */
	public static class DummyItem {
		public String id;
		public String title;
		public String subtitle;
		public int icon;

		public DummyItem(String id, String content, String subtitle, int icon) {
			this.id = id;
			this.title = content;
			this.subtitle = subtitle;
			this.icon = icon;
		}

		@Override
		public String toString() {
			return title;
		}
	}

	public static List<DummyItem> ITEMS = new ArrayList<DummyItem>();
	/**
	 * Keyed by id: adding a second item with the same id replaces the first in this map, but both
	 * stay in ITEMS.
	 */
	public static Map<String, DummyItem> ITEM_MAP = new HashMap<String, DummyItem>();

	public static void addItem(DummyItem item) {
		ITEMS.add(item);
		ITEM_MAP.put(item.id, item);
	}

	/**
	 * Both collections are emptied together so the map never points at entries the list no longer
	 * has.
	 */
	public static void clearItem() {
		ITEMS.clear();
		ITEM_MAP.clear();
	}

	/**
	 * Static, so one listener is shared by every adapter; while null, taps are ignored.
	 */
	public static MenuItemClickListener mMenuItemClickListener = null;
	public static MenuSubItemClickListener mMenuSubItemClickListener = null;

	public static void setOnMenuItemClickListener(MenuItemClickListener l) {
		mMenuItemClickListener = l;
	}

	public interface MenuItemClickListener {
		void OnMenuItemClickListener(int pos);
	};

	public interface MenuSubItemClickListener {
		void OnMenuSubItemClickListener(int pos);
	};

	public static class DummyItemAdapter extends BaseAdapter {

		Context mContext;

		public DummyItemAdapter(Context context) {
			mContext = context;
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

		/**
		 * One handler shared by all rows; it reads the position that getView stored under the
		 * prefitem tag key.
		 */
		View.OnClickListener mainLayoutOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMenuItemClickListener != null) {
					mMenuItemClickListener.OnMenuItemClickListener((Integer) v
							.getTag(R.id.prefitem));
				}
			}
		};

		/**
		 * Reads the position from the subtitle block's plain tag, which getView sets on each call.
		 */
		View.OnClickListener subtitleLayoutOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMenuSubItemClickListener != null) {
					mMenuSubItemClickListener.OnMenuSubItemClickListener((Integer) v
							.getTag());
				}
			}
		};

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// Rows are inflated only when there is none to recycle; the holder is stored under the
			// viewholder key.
			if (convertView == null) {
				convertView = View.inflate(mContext,
						R.layout.main_menu_item_layout, null);

				// Creates a ViewHolder and stores references to the child
				// views.
				vh = new ViewHolder();
				vh.icon = (ImageView) convertView.findViewById(R.id.imageView1);
				vh.title = (TextView) convertView.findViewById(R.id.textView2);
				vh.subtitle = (TextView) convertView
						.findViewById(R.id.textView4);
				vh.subtitleLayout = (LinearLayout) convertView
						.findViewById(R.id.llgroup2);
				vh.mainLayout = (RelativeLayout) convertView
						.findViewById(R.id.itemLayout);
				convertView.setTag(R.id.viewholder, vh);
			} else {
				vh = (ViewHolder) convertView.getTag(R.id.viewholder);
			}

			// Tags are set again on every call because a recycled row still carries the position
			// of the row it showed before.
			vh.subtitleLayout.setTag(position);

			vh.mainLayout.setTag(R.id.prefitem, position);
			vh.mainLayout.setOnClickListener(mainLayoutOnClickListener);

			// An entry whose icon is icon_error is drawn as a disabled bold heading with no icon;
			// the else branch restores the normal look, which a recycled heading row would
			// otherwise keep.
			if (ITEMS.get(position).icon == R.drawable.icon_error) {
				vh.icon.setVisibility(View.GONE);
				vh.mainLayout.setEnabled(false);

				vh.title.setTypeface(Typeface.DEFAULT_BOLD);
				vh.title.setShadowLayer(2, 2, 2, Color.BLACK);
			} else {
				vh.mainLayout.setEnabled(true);
				vh.icon.setVisibility(View.VISIBLE);
				vh.icon.setImageResource(ITEMS.get(position).icon);
				vh.title.setTypeface(Typeface.DEFAULT);
				vh.title.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
			}
			vh.title.setText(ITEMS.get(position).title);
			// A subtitle of "0" or "" hides the block; subtitle must not be null, since equals is
			// called on it.
			if (ITEMS.get(position).subtitle.equals("0")
					|| ITEMS.get(position).subtitle.equals("")) {
				vh.subtitleLayout.setVisibility(View.GONE);
			} else {
				vh.subtitleLayout.setVisibility(View.VISIBLE);

				vh.subtitleLayout.setOnClickListener(subtitleLayoutOnClickListener);

				vh.subtitle.setText(ITEMS.get(position).subtitle);
			}

			return convertView;
		}

		/**
		 * Caches the child views so findViewById runs once per inflated row rather than on every
		 * redraw.
		 */
		private class ViewHolder {
			ImageView icon;
			TextView title;
			TextView subtitle;
			LinearLayout subtitleLayout;
			RelativeLayout mainLayout;
		}
	}

	public static void setOnMenuSubItemClickListener(MenuSubItemClickListener l) {
		mMenuSubItemClickListener = l;
	}

}
