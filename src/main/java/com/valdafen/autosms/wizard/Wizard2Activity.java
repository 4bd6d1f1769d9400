/*
 * Shows wizard pages in a ViewPager by moving views that already exist in the wizard_2 layout into
 * the pager. The adapter maps each page position to a layout id and reports three pages.
 * destroyItem never removes anything, so a page stays attached to the pager once shown. The
 * page-change callbacks have empty bodies, and onCreate sets up only the pager and its listener.
 */
package com.valdafen.autosms.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.valdafen.autosms.R;
import com.valdafen.autosms.Util;

public class Wizard2Activity extends Activity implements View.OnClickListener,ViewPager.OnPageChangeListener {
	private ViewFlipper MyViewFlipper;
	private Animation animationFlipIn;
	private Animation animationFlipOut;
	private ImageView imgLogo;
	ViewPager pager; 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.onActivityCreateSetTheme(this);		
		Util.setLocale(getBaseContext());
		setContentView(R.layout.wizard_2);
		WizardPagerAdapter adapter = new WizardPagerAdapter();
		pager = (ViewPager) findViewById(R.id.vpWizard);
		pager.setAdapter(adapter); 
        pager.setCurrentItem(0);
        pager.setOnPageChangeListener(this); 
	}
	@Override
	public void onClick(View v) {
		if(v==imgLogo) {
           MyViewFlipper.showNext();

		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}
	@Override
	public void onPageSelected(int position) {
		
	}

	class WizardPagerAdapter extends PagerAdapter {

	    public Object instantiateItem(ViewGroup collection, int position) {

	    	int resId = 0;

	    	// Positions 0 to 2 map to the three wizard layouts, because getCount limits the pager
	    	// to three pages.
	    	switch (position) {
	    	case 0:
	    		resId = R.id.wizardlayout1;
	    		break;
	    	case 1:
	    		resId = R.id.wizardlayout2;
	            break;
	    	case 2:
	    		resId = R.id.wizardlayout3;
	    		break;
	    	case 3:
	    		resId = R.id.wizardlayout1;
	    		break;
	    	case 4:
	    		resId = R.id.wizardlayout1;
	    		break;
	    	}
	    	Log.v("AutoSMS","ViewId : " + position);

	    	// pages are views already present in the activity layout; move them into the pager
	    	View view = findViewById(resId);
	    	// Removing the view before adding it keeps a page that is already a child of the pager
	    	// from being added twice when it is instantiated again.
	    	collection.removeView(view);
	    	collection.addView(view);
	    	return view;
	    }

	    /**
	     * Left empty, so pages stay in the pager after scrolling away, and instantiateItem must
	     * handle views that are already attached.
	     */
	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        
	    }

	    @Override
	    public int getCount() {
	        return 3;
	    }

	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        // instantiateItem returns the page view itself as its key, so a plain identity
	        // comparison is enough.
	        return view == ((View)object);
	    }

	}
}
