package com.valdafen.autosms;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;

/**
 * List animations shared by the list screens.
 */
public class Ani {

	/**
	 * A new controller on each call, since a controller keeps the state of the list it runs on:
	 * each row fades in and drops into place, half a row's time after the one above.
	 */
	public static LayoutAnimationController getListLayoutAniController() {
		AnimationSet set = new AnimationSet(true);
		Animation fade = new AlphaAnimation(0.0f, 1.0f);
		fade.setDuration(50);
		set.addAnimation(fade);
		// Each row starts one full height of itself above its place (-1.0) and ends in it.
		Animation drop = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		drop.setDuration(100);
		set.addAnimation(drop);
		// With the set lasting 100 ms, the 0.5 delay starts each row 50 ms after the one above.
		return new LayoutAnimationController(set, 0.5f);
	}
}
