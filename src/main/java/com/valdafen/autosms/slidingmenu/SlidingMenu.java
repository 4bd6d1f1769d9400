package com.valdafen.autosms.slidingmenu;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;
import com.valdafen.autosms.main.ItemListFragment;

/**
 * Sliding menu for auto sending msg ui
 */
public class SlidingMenu {
	/**
	 * Transition states held in iMenuTransition and iNextAction; MENU_RESTORE is only used as a
	 * resume action, never as a running transition.
	 */
	public static final int MENU_IDLE = 0;
	public static final int MENU_CLOSING = 1;
	public static final int MENU_OPENING = 2;
	public static final int MENU_RESTORE = 3;
	private double iCurTime = 0;
	/**
	 * Time step per animation frame; the ease curve reaches its end at time 1, so a full slide
	 * takes about 25 frames.
	 */
	private double iMenuSpeed = 0.04;
	/**
	 * Delay in milliseconds between animation frames.
	 */
	private int iLoopDuration = 20;
	/**
	 * Pixels taken off the menu width when its layout params are set, leaving a gap next to the
	 * content.
	 */
	private int iMenuSpacing = 5;
	private int iNextAction;
	private Handler mHandler = new Handler();

	// Retry a menu action that was postponed until the layout is ready
	private Runnable rResumeMenu = new Runnable() {
		public void run() {
			resumeMenu();
		}
	};
	
	// Build Runnable object to scroll the menu out
	private Runnable rShowMenu = new Runnable() {
		public void run() {

			// iCurPos is the content's leftward scroll as a positive number; the slide keeps going
			// until it reaches the full menu width.
			if (iCurPos < iMaxMenuWidth) { // Animation callback

				// calculate the next target coordinate
				int iOffsetPos = getScrollDistance(iMaxMenuWidth, iCurTime) - iCurPos;

				int iTargetPos = iCurPos + iOffsetPos;
				boolean bFastForward = false;
				// increment the time
				iCurTime += iMenuSpeed;

				if (iTargetPos < iMaxMenuWidth) { // first half of animation
					// if we are not ready to fast forward the animation
					if (iTargetPos > iCurPos) {
						// Content moves right by the full step, while the menu below moves by half
						// of it for a parallax effect.
						llContent.scrollBy(-iOffsetPos, 0);
						// Only do this if flMenu is scrolling in
						if (flMenu.getScrollX() > 0) {
							// Halving can round down to 0 on small steps, so the menu moves at
							// least 1 pixel and still reaches 0.
							iOffsetPos = iOffsetPos / 2;
							if (iOffsetPos < 1) {
								iOffsetPos = 1;
							}
							flMenu.scrollBy(-iOffsetPos, 0);
						}
					} else {
						// The integer curve gave no progress this frame, so the next frame is
						// posted at once instead of after iLoopDuration.
						bFastForward = true;
					}
				} else { // last half of animation
					// Done with the transition, move the content to the far right
					llContent.scrollTo(-iMaxMenuWidth, 0);
				}

				// Read back from the view so that drags and clamping stay in step with the real
				// scroll.
				iCurPos = -llContent.getScrollX();

				if (bFastForward) {
					mHandler.post(rShowMenu); // Handler call for smooth animation (super fast!)
				} else {
					mHandler.postDelayed(rShowMenu, iLoopDuration); // Handler call for smooth animation
				}

			} else { // Last call after show menu
				bMenuVisible = true;
				iMenuTransition = MENU_IDLE;

				// Done with the transition, move the content to the far right
                llContent.scrollTo(-iMaxMenuWidth, 0);
                // Snaps both views to their end positions in case integer steps left them a few
                // pixels short.
                flMenu.scrollTo(0, 0);

				// Runs any show or hide request that came in while this slide was running.
				nextAction();
			}

		}
	};

	// Build Runnable object to scroll the flMenu in
	private Runnable rHideMenu = new Runnable() {
		public void run() {

			// Mirror of rShowMenu: the slide runs until the content returns to scroll 0.
			if (iCurPos > 0) { // Animation callback

				// calculate the next target coordinate
				int iTargetPos = iMaxMenuWidth - getScrollDistance(iMaxMenuWidth, iCurTime);
				iCurTime += iMenuSpeed;
				boolean bFastForward = false;

				if (iTargetPos > 0) { // first half of animation
					// if we are not ready to fast forward the animation
					if (iTargetPos < iCurPos) {
						int iOffsetPos = iCurPos - iTargetPos;
						llContent.scrollBy(iOffsetPos, 0);
						flMenu.scrollBy(iOffsetPos / 2, 0);
					} else {
						bFastForward = true;
					}
				} else { // last half of animation
					// Done with the transition, move the content back to the left edge
					llContent.scrollTo(0, 0);
				}

				iCurPos = -llContent.getScrollX();

				if (bFastForward) {
					mHandler.post(rHideMenu); // Handler call for smooth animation (super fast!)
				} else {
					mHandler.postDelayed(rHideMenu, iLoopDuration); // Handler call for smooth animation
				}

			} else { // Last call after hide menu
				bMenuVisible = false;
				iMenuTransition = MENU_IDLE;

				// Done with the transition, move the content back to the left edge
                llContent.scrollTo(0, 0);
				// Parks the menu half its width off screen, the start position that rShowMenu
				// scrolls back from.
				flMenu.scrollTo(iMaxMenuWidth / 2, 0);
				flMenu.setVisibility(View.GONE);

				nextAction();
			}

		}
	};

	private boolean bMenuInit;
	private int iMaxMenuWidth;
	private int iMenuTransition;
	private boolean bMenuVisible = true;
	private ViewGroup flMenu;
	private LinearLayout llContent;
	private Context mContext;
	private int contentLayoutWidth;

	private int iCurPos;
	private int iResumeMenuAction;
	private ItemListFragment menuListFrag;
	private boolean bMenuEnabled;


    public SlidingMenu(Context context, RelativeLayout rlRootView) {
        if (rlRootView != null) {
            mContext = context;
            flMenu = (ViewGroup) rlRootView.findViewById(R.id.item_list);
            llContent = (LinearLayout) rlRootView.findViewById(R.id.llContent);
            ((SlidingMenuRootView)rlRootView).setSlidingMenu(this);
            // memory the current position
            iCurPos = -llContent.getScrollX(); // flMenu postion is hidden(at right edge)

            bMenuInit = false;
            flMenu.setVisibility(View.GONE);
            bMenuVisible = false;
            iMenuTransition = MENU_IDLE;
            // Placeholder width; isLayoutReady replaces it once the content has been measured.
            iMaxMenuWidth = 300;
            contentLayoutWidth = 0;
            bMenuEnabled = true;
            iResumeMenuAction = MENU_IDLE;
        }
    }


	/**
	 * Execute action in the queue
	 *
	 */
	private void nextAction() {
		// Holds at most one queued request; a later request made during a transition overwrites an
		// earlier one.
		switch (iNextAction) {
		case MENU_CLOSING:
			// ignore close again if the menu is already closed
			if (bMenuVisible) {
				hideMenu();
			}
			break;
		case MENU_OPENING:
			// ignore open again if the menu is already dispalyed
			if (!bMenuVisible) {
				showMenu();
			}
			break;
		case MENU_IDLE:
		default:
			break;
		}

		// clear the action
		iNextAction = MENU_IDLE;
	}

	// Defines a calculation for the next x position relative to the end of the animation
	private int getScrollDistance(int iDistance, double iTime) {
		// Ease-out quintic curve: 0 at time 0, the full distance at time 1. With 300 and time 0.5
		// it gives 300 * (1 - 0.03125) = 290.
		return (int) (iDistance * (Math.pow(iTime - 1, 5) + 1));
	}

	public void showMenu() {
		if (bMenuEnabled) {
			// Before the first layout the menu width is unknown, so the request is retried in 1
			// second through rResumeMenu.
			if (!isLayoutReady()) {
				iResumeMenuAction = MENU_OPENING;
				mHandler.postDelayed(rResumeMenu, 1000);
			} else {
				iResumeMenuAction = MENU_IDLE;
				// check for overlapping transition
				if (iMenuTransition == MENU_IDLE) {
					iMenuTransition = MENU_OPENING;

					if (menuListFrag != null) {
						menuListFrag.onRefreshMenu();
					}

					// Starts one step into the curve, so the first frame already moves.
					iCurTime = iMenuSpeed;
					iCurPos = -llContent.getScrollX();

					// Must be visible before the slide starts; rHideMenu sets it to GONE when it
					// finishes.
					flMenu.setVisibility(View.VISIBLE);

					// make the call back for animation
					mHandler.postDelayed(rShowMenu, 16); // Handler call for smooth animation

				} else {
					// A transition is running; the open is queued and nextAction runs it
					// afterwards, unless the menu is already open by then.
					iNextAction = MENU_OPENING;
				}
			}
		}
	}

	public void hideMenu() {
		if (bMenuEnabled) {
			if (!isLayoutReady()) {
				iResumeMenuAction = MENU_CLOSING;
				mHandler.postDelayed(rResumeMenu, 1000);
			} else {
				iResumeMenuAction = MENU_IDLE;
				// check for overlapping transition
				if (iMenuTransition == MENU_IDLE) {
					iMenuTransition = MENU_CLOSING;

					iCurTime = iMenuSpeed;
					iCurPos = -llContent.getScrollX();

					// Make the call back for animation
					mHandler.postDelayed(rHideMenu, 16); // Handler call for smooth animation
				} else {
					// Set the next action
					iNextAction = MENU_CLOSING;
				}
			}
		}
	}

	public void restoreMenuState() {
		if (bMenuEnabled) {
			if (!isLayoutReady()) {
				iResumeMenuAction = MENU_RESTORE;
				// Retried after a short delay, because this runs during setup rather than because
				// of a user action.
				mHandler.postDelayed(rResumeMenu, 20);
				Util.AutoLog("restoreMenuState : Layout not ready");
			} else {
				iResumeMenuAction = MENU_IDLE;
				Util.AutoLog("restoreMenuState:" + iCurPos + "/" + iMaxMenuWidth);

				flMenu.setVisibility(View.VISIBLE);

                // Jumps to the open state with no animation.
                flMenu.scrollTo(0, 0);
                llContent.scrollTo(-iMaxMenuWidth, 0);
				iCurPos = iMaxMenuWidth;
				bMenuVisible = true;
			}
		}
	}

    public void dragMenu(int pX) {
        if (isLayoutReady()) {
            if (pX < 0) {
				// Leftward drag is applied only while the content stays right of its rest
				// position.
				if (Math.abs(llContent.getScrollX()) > Math.abs(pX)) {
					llContent.scrollBy(-pX, 0);
					flMenu.scrollBy(-pX / 2, 0);
				}
			} else {
				// Rightward drag is applied only while the content stays short of the full menu
				// width, so a drag cannot go past the open position.
				if (iMaxMenuWidth > Math.abs(llContent.getScrollX()) + Math.abs(pX)) {
					llContent.scrollBy(-pX, 0);
					flMenu.scrollBy(-pX / 2, 0);
				}
			}
        }
    }


    public void finishDragging() {
        if (bMenuVisible) {
            // Hysteresis: an open menu stays open unless dragged below 75% of its width; a closed
            // one opens once dragged past 25%.
            if (Math.abs(llContent.getScrollX()) > iMaxMenuWidth * 0.75) {
                showMenu();
            } else {
                hideMenu();
            }
        } else {
            if (Math.abs(llContent.getScrollX()) > iMaxMenuWidth * 0.25) {
                showMenu();
            } else {
                hideMenu();
            }
        }
    }


	public boolean isTouchingMenu(float X, float Y) {
		boolean IsTouching = false;

		Util.AutoLog("llContent X " + llContent.getScrollX());
		float curScrollX = Math.abs(llContent.getScrollX());

		// Touch counts only to the right of the shifted content's left edge and below the top 50
		// pixels.
		if ((curScrollX < X) && (Y > 50)) {
			IsTouching = true;
            Util.AutoLog("IsTouching " + IsTouching);
		}
		return IsTouching;
	}

    public boolean isTouchingEdge(float X, float Y) {
        boolean IsTouching = false;

        if ((X < 30) && (Y > 50)) {
            IsTouching = true;
            Util.AutoLog("IsTouching " + IsTouching);
        }

        return IsTouching;
    }


    public void resumeMenu() {
        switch (iResumeMenuAction) {
        case MENU_OPENING:
            showMenu();
            break;
        case MENU_CLOSING:
            hideMenu();
            break;
        case MENU_RESTORE:
            restoreMenuState();
            break;
        case MENU_IDLE:
        default:
            break;
        }
    }

	public void setMenuListFragment(ItemListFragment listFrag) {
		menuListFrag = listFrag;
	}

	/**
	 * @return the bMenuVisible
	 */
	public boolean isVisible() {
		return bMenuVisible;
	}


	/**
	 * @return the iMenuTransition
	 */
	public int getMenuState() {
		return iMenuTransition;
	}

    public void setMenuEnabled(boolean enable) {
        bMenuEnabled = enable;
    }

    public boolean isLayoutReady() {
        boolean retVal = false;
        int iContentWidth = llContent.getWidth();
        if (iContentWidth > 0) {
            // The widths are worked out again only when the measured content width changes, for
            // example on rotation.
            if (iContentWidth != contentLayoutWidth) {
                contentLayoutWidth = iContentWidth;

                // convert dp to px
                final float scale = mContext.getResources().getDisplayMetrics().density;

				Util.AutoLog("Scale " + scale);

                // set the max width of flMenu
                iMaxMenuWidth = (int) (250 * scale);

                // reset the max witdh of flMenu to the smaller value between
                // the screen width and the max menu width if needed
                if (iContentWidth < iMaxMenuWidth) {
                    // On narrow content the menu leaves 100 dp showing; for 400 px content at
                    // density 2 this gives 400 - 200 = 200 px.
                    iMaxMenuWidth = (int) (iContentWidth - 100 * scale);
                }

                // Set the flMenu to be appears on screen when app initiaize
                if (!bMenuInit) {
                    // Done once only, so that later width changes do not reset the menu's scroll.
                    flMenu.scrollTo(iMaxMenuWidth / 2 - 5, 0);
                    bMenuInit = true;
                    Util.AutoLog("Menu Init");
				}
				Util.AutoLog("MaxMenuWidth" + iMaxMenuWidth);

            }

            // set layout params
            if (flMenu.getLayoutParams() instanceof android.widget.RelativeLayout.LayoutParams)
            {
                // A new params object of the matching type is made, because the parent's layout
                // type can differ.
                flMenu.setLayoutParams(new RelativeLayout.LayoutParams(iMaxMenuWidth - iMenuSpacing,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            } else if (flMenu.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                flMenu.setLayoutParams(new LinearLayout.LayoutParams(iMaxMenuWidth - iMenuSpacing,
                        ViewGroup.LayoutParams.MATCH_PARENT));
			}

            flMenu.setVisibility(View.VISIBLE);
            retVal = true;
        }

        return retVal;
    }

    public void onDestroy() {
        if (mHandler != null) {
            // Stops pending frames and retries from running after the owner is destroyed.
            mHandler.removeCallbacks(rHideMenu);
            mHandler.removeCallbacks(rShowMenu);
            mHandler.removeCallbacks(rResumeMenu);
        }
    }

}
