/*
 * Opens the FragmentTestIFrame mode picker when the bound view is clicked.
 */
package com.raldator.android.fragments;

import android.view.View;

class TestIFrameClickListener implements View.OnClickListener {
	final FragmentTestIFrame frame;
	
	TestIFrameClickListener(FragmentTestIFrame frame){
		this.frame = frame;
	}

	@Override
	public void onClick(View arg0) {
		this.frame.showModePicker();
	}
}
