/*
 * Handles a click on the slide show's close control by calling updateSystemUiVisibility with null
 * on the fragment.
 */
package com.raldator.android.fragments;

import android.view.View;

class SlideShowCloseListener implements View.OnClickListener {

	final FragmentSlideShow slideShow;

	SlideShowCloseListener(FragmentSlideShow slideShow) {
		this.slideShow = slideShow;
	}

	@Override
	public void onClick(View view) {
		slideShow.updateSystemUiVisibility(null);
	}
}
