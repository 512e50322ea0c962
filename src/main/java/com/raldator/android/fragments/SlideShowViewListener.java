/*
 * Dimmer host for the slide show: visibility changes go to the fragment's action bar update, and
 * isVisible always answers false.
 */
package com.raldator.android.fragments;

import com.raldator.android.views.HelperSystemUiDimmer;

class SlideShowViewListener implements HelperSystemUiDimmer.DimmerHost {
	final FragmentSlideShow slideShow;

	SlideShowViewListener(FragmentSlideShow slideShow) {
		this.slideShow = slideShow;
	}
	
	@Override
	public void applyVisibility(boolean isVisible, boolean touchable) {
		slideShow.updateActionBarVisibility(isVisible, touchable);
	}
	
	@Override
	public boolean isVisible(){
		return false;
	}
}
