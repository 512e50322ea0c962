/*
 * Retries loading after an error. Clicking the error pane button drops the last response, the
 * loaded scenes and the completion code on FragmentSlideShow, then schedules a fresh items load
 * from that empty state.
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.common.root.TLALogger;

class SlideShowErrorButtonListener implements View.OnClickListener {
	final FragmentSlideShow slideShow;
	
	SlideShowErrorButtonListener(FragmentSlideShow slideShow){
		this.slideShow = slideShow;
	}

	@Override
	public void onClick(View view) {
		TLALogger.debug("FragmentSlideShow::onViewCreated::PaneErrorBtn::onClick:");
		
		slideShow.lastResponse = null;
		slideShow.scenes = null;
		slideShow.completion = null;
		
		slideShow.scheduleItemsLoad();
	}
}
