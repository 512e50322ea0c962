/*
 * Gives the nubbin provider the slide show's data provider and activity context, and refreshes the
 * pager pages once all nubbins have loaded.
 */
package com.raldator.android.fragments;

import android.content.Context;

import com.raldator.android.data.ThingApi;
import com.raldator.android.views.NubbinProviderImpl;

class SlideShowHostCallbacks implements NubbinProviderImpl.Host {
	final FragmentSlideShow slideShow;
	
	SlideShowHostCallbacks(FragmentSlideShow slideShow){
		this.slideShow = slideShow;
	}
	
	@Override
	public ThingApi getDataProvider() {
		return slideShow.getApp().getDataProvider();
	}

	@Override
	public Context getContext() {
		return slideShow.getAppActivity();
	}
	
	@Override
	public void onAllLoaded(){
		// The refresh happens only while the fragment is activated and its pager adapter exists;
		// otherwise the notification is dropped.
		if (slideShow.isActivated()){
			if (slideShow.pagerAdapter != null){
				slideShow.pagerAdapter.refreshPages();
			}
		}
	}

}
