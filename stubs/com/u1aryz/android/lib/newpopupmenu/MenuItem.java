// Stand-in for the item of the newpopupmenu library's popup menu (the library is not served here).
package com.u1aryz.android.lib.newpopupmenu;

import android.graphics.drawable.Drawable;

public class MenuItem {
	private final int itemId;
	final CharSequence title;
	Drawable icon;
	String tag;

	MenuItem(int itemId, CharSequence title) {
		this.itemId = itemId;
		this.title = title;
	}

	public int getItemId() {
		return itemId;
	}

	public MenuItem setIcon(Drawable icon) {
		this.icon = icon;
		return this;
	}

	public MenuItem setTag(String tag) {
		this.tag = tag;
		return this;
	}
}
