/*
 * Lets HelperBackendLog ask FragmentSlideShow two things: whether the fragment is activated, and
 * which application it belongs to.
 */
package com.raldator.android.fragments;

import com.raldator.android.app.TLAApplication;

class SlideShowOwnerCallbacks implements HelperBackendLog.HelperHost {
	final FragmentSlideShow slideShow;
	
	SlideShowOwnerCallbacks(FragmentSlideShow slideShow){
		this.slideShow = slideShow;
	}
	
	@Override
	public boolean isActivated() {
		return slideShow.isActivated();
	}

	@Override
	public TLAApplication getApplication() {
		return slideShow.getApp();
	}
}
