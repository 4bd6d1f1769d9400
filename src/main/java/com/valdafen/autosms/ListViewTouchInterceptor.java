package com.valdafen.autosms;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView whose rows may be dragged to a new place; a DropListener hears where a row went.
 */
public class ListViewTouchInterceptor extends ListView {

	public interface DropListener {
		/**
		 * Gets the position a row was dragged from and the one it was dropped at.
		 */
		void drop(int from, int to);
	}

	public ListViewTouchInterceptor(Context context) {
		super(context);
	}

	public ListViewTouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
