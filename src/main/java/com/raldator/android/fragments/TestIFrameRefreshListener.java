/*
 * Restarts FragmentTestIFrame by calling its start method when the refresh view is clicked.
 */
package com.raldator.android.fragments;

import android.view.View;

class TestIFrameRefreshListener implements View.OnClickListener {
	final FragmentTestIFrame frame;
	
	TestIFrameRefreshListener(FragmentTestIFrame frame){
		this.frame = frame;
	}
	
	@Override
	public void onClick(View arg0) {
		this.frame.start();
	}
}
