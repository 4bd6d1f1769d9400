// Stand-in for the quick-action library's item (the library is not served here).
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {
	final int actionId;
	final String title;

	/**
	 * The icon is ignored; the library shows it beside the title.
	 */
	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
	}
}
