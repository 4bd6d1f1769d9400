/*
 * Starts the activity that the start.activity system property names and saves a picture of its
 * window and of each dialog it shows, printing the visible texts as it goes. start sets the
 * activity up, idles the looper so posted work and dialogs appear, then passes each root view to
 * show. show prints the texts through printTexts and draws the root into a bitmap written as a PNG
 * file.
 */
package com.valdafen.autosms;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: starts the activity that -Dstart.activity names (the launcher by
 * default) as a new user's first start goes, writes target/start.png (and target/start-dialog-N.png
 * for each dialog on it) and prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

	@Test
	public void start() throws Exception {
		Class<? extends Activity> c = Class.forName(System.getProperty("start.activity",
				"com.valdafen.autosms.main.ItemListActivity")).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(c).setup().get();
		ShadowLooper.idleMainLooper();
		System.out.println("== " + c.getName());
		show(activity.getWindow().getDecorView(), "target/start.png");
		int n = 0;
		// getShownDialogs can include dialogs already dismissed, so only those still showing get a
		// picture; n counts only those, so files are numbered 1, 2, … without gaps.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing()) {
				System.out.println("== dialog " + ++n);
				show(dialog.getWindow().getDecorView(), "target/start-dialog-" + n + ".png");
			}
	}

	private static void show(View root, String png) throws Exception {
		printTexts(root);
		// createBitmap rejects a zero width or height, which a root that was never laid out has,
		// so each side is at least 1 pixel.
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("(picture: " + png + ")");
	}

	private static void printTexts(View v) {
		// isShown is false when the view or any ancestor is hidden, so a hidden view's whole
		// subtree is skipped.
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
