/*
 * Applies slide show pager selections only once the pager is idle. A selection that arrives
 * mid-scroll is parked in pendingPage and applied when the scroll state returns to idle.
 * selectPage then refreshes the options menu, the loading state and the fragment's selected page.
 */
package com.raldator.android.fragments;

import android.support.v4.view.ViewPager;

import com.raldator.android.common.root.views.ViewUtils;

class SlideShowPageChangeListener implements ViewPager.OnPageChangeListener {
	final FragmentSlideShow slideShow;
	private int pendingPage;

	SlideShowPageChangeListener(FragmentSlideShow slideShow){
		this.slideShow = slideShow;
		// -1 means no selection is waiting; a real page index is always 0 or greater.
		pendingPage = -1;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	// While the pager is still scrolling, the selection is applied once it becomes idle.
	@Override
	public void onPageSelected(int position) {
		int state = ViewUtils.getViewPagerScrollState(slideShow.getPager());
		if (state == ViewPager.SCROLL_STATE_IDLE){
			selectPage(position);
		} else {
			pendingPage = position;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if ((state == ViewPager.SCROLL_STATE_IDLE) && (pendingPage >= 0)){
			selectPage(pendingPage);
		}
	}
	
	private void selectPage(int position){
		// Reset first so a later idle event cannot apply the same page twice. For example,
		// selecting page 3 while the pager settles sets pendingPage to 3; the idle event applies 3
		// and sets it back to -1.
		pendingPage = -1;
		
		slideShow.getAppActivity().supportInvalidateOptionsMenu();
		
		slideShow.updateLoadingState();
		slideShow.selectPage(position);
	}
}
