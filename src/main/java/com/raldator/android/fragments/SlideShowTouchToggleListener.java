/*
 * Toggles touch mode on the current slide show page when clicked. It looks up the viewer of the
 * page at currentIndex in the pager adapter. If that viewer's attributes allow touch, the viewer
 * is asked to schedule touch data: true when the show-touch backend attribute is present, false
 * when only the show-untouch one is.
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.views.HelperViewObjectGenericViewerBase.ObjectAttr;
import com.raldator.android.views.RemixableSceneViewer;

import java.util.EnumSet;

class SlideShowTouchToggleListener implements View.OnClickListener {
	final FragmentSlideShow slideShow;
	
	SlideShowTouchToggleListener(FragmentSlideShow slideShow){
		this.slideShow = slideShow;
	}
	
	@Override
	public void onClick(View view) {
		// Nothing happens unless the fragment is activated and a current scene is set.
		if (slideShow.isActivated() && (slideShow.currentScene != null)){
			RemixableSceneViewer viewer = null;
			// A negative currentIndex means no page is selected, so no viewer is looked up.
			if ((slideShow.pagerAdapter != null) && (slideShow.currentIndex >= 0)){
				FragmentSlideShow.Page page = (FragmentSlideShow.Page) slideShow.pagerAdapter.pages.get(slideShow.currentIndex);
				if (page != null){
					viewer = page.getViewer();
				}
			}
			
			if (viewer != null){
				EnumSet<ObjectAttr> attrs = viewer.getAttrs();
				if (attrs.contains(ObjectAttr.CAN_TOUCH)){
					boolean backStateTouch = true;
					
					if (attrs.contains(ObjectAttr.SHOW_TOUCH_BACKEND)){
						backStateTouch = true;
					} else if (attrs.contains(ObjectAttr.SHOW_UNTOUCH_BACKEND)) {
						backStateTouch = false;
					} else {
						// With neither backend attribute present, the click is dropped without
						// scheduling anything.
						return;
					}
						
					viewer.scheduleSetTouchData(backStateTouch);
				}
			}
		}
	}
}
