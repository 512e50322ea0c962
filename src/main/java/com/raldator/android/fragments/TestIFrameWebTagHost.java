/*
 * Hosts the web tag view inside FragmentTestIFrame. It reports the app and activation state and
 * refreshes the loading state when content is ready. URIs open in WebViewActivity2 from the
 * fragment, and the web tag size is recomputed both on back press and when the host resumes.
 */
package com.raldator.android.fragments;

import com.raldator.android.WebViewActivity2;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.views.HelperViewWebTag;

class TestIFrameWebTagHost implements HelperViewWebTag.WebTagHost {
	final FragmentTestIFrame frame;
	
	TestIFrameWebTagHost(FragmentTestIFrame owner){
		this.frame = owner;
	}
	
	@Override
	public TLAApplication getApplication() {
		return this.frame.getApp();
	}

	@Override
	public boolean isActivated() {
		return this.frame.isActivated();
	}

	@Override
	public void onContentReady() {
		this.frame.refreshLoadingState();
	}

	/**
	 * Page-loaded events are not acted on; readiness is taken from onContentReady instead.
	 */
	@Override
	public void onPageLoaded() {
	}

	@Override
	public void showUri(String uri) {
		WebViewActivity2.showUrlFromFragment(this.frame, uri, null);
	}

	@Override
	public void onBackPressed() {
		this.frame.updateWebTagSize();
	}

	@Override
	public void onResumeHost() {
		this.frame.updateWebTagSize();
	}
}
