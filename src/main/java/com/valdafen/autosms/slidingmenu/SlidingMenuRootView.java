package com.valdafen.autosms.slidingmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Root of the main screen: it holds the menu (R.id.item_list) and the content (R.id.llContent),
 * and turns drags from the left edge, or on the shifted content, into SlidingMenu moves.
 */
public class SlidingMenuRootView extends RelativeLayout {

	private SlidingMenu slidingMenu;
	private boolean bDragging;
	private boolean bMoved;
	private float lastX;

	public SlidingMenuRootView(Context context) {
		super(context);
	}

	public SlidingMenuRootView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlidingMenuRootView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setSlidingMenu(SlidingMenu menu) {
		slidingMenu = menu;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The decision is made only on ACTION_DOWN and holds for the whole gesture.
		if (slidingMenu != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
			float x = ev.getX(), y = ev.getY();
			// With the menu visible, isTouchingMenu decides; otherwise isTouchingEdge does.
			bDragging = slidingMenu.isVisible() ? slidingMenu.isTouchingMenu(x, y) : slidingMenu.isTouchingEdge(x, y);
			bMoved = false;
			lastX = x;
		}
		// Returning true takes the rest of the gesture from the child views.
		return bDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Not dragging: the event passes on unhandled.
		if (!bDragging)
			return false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			bMoved = true;
			// Each move passes only the change since the last event, not the total distance.
			slidingMenu.dragMenu((int) (ev.getX() - lastX));
			lastX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			bDragging = false;
			// a tap on the shifted content closes the menu
			if (bMoved)
				slidingMenu.finishDragging();
			else if (slidingMenu.isVisible())
				slidingMenu.hideMenu();
			break;
		}
		return true;
	}
}
