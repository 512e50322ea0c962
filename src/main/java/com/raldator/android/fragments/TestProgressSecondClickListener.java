/*
 * Click listener that starts the second progress test by calling doTest2 on the fragment it was
 * built with, whatever view was clicked.
 */
package com.raldator.android.fragments;

import android.view.View;

class TestProgressSecondClickListener implements View.OnClickListener {
	
	final FragmentTestProgress progressFragment;
	
	TestProgressSecondClickListener(
			FragmentTestProgress progressFragment) {
		this.progressFragment = progressFragment;
	}
	
	@Override
	public void onClick(View v) {
		progressFragment.doTest2();
	}

}
