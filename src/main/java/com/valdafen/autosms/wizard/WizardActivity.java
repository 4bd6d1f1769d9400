/*
 * Shows an intro wizard as a ViewFlipper whose panels slide in from the right; tapping the logo
 * moves to the next panel. The theme and locale are applied before setContentView so the inflated
 * layout uses them.
 */
package com.valdafen.autosms.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;

public class WizardActivity extends Activity implements View.OnClickListener {
	private ViewFlipper MyViewFlipper;
	private Animation animationFlipIn;
	private Animation animationFlipOut;
	private ImageView imgLogo;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.onActivityCreateSetTheme(this);		
		Util.setLocale(getBaseContext());
		setContentView(R.layout.wizard_main);
		MyViewFlipper = (ViewFlipper)findViewById(R.id.vfWizard);
	       animationFlipIn 
	        = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);

	       animationFlipOut 
	        = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);

	       // The animations are set once and apply to every later showNext.
	       MyViewFlipper.setInAnimation(animationFlipIn);
	       MyViewFlipper.setOutAnimation(animationFlipOut);

	        imgLogo = (ImageView) findViewById(R.id.imgLogo);
	        imgLogo.setOnClickListener(this);
		
	}
	@Override
	public void onClick(View v) {
		if(v==imgLogo) {
           // After the last child, ViewFlipper wraps back to the first panel.
           MyViewFlipper.showNext();

		}
	}
}
