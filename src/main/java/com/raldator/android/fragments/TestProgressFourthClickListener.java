/*
 * Click listener that calls advanceLevel on the fragment it was built with, whatever view was
 * clicked.
 */
package com.raldator.android.fragments;

import android.view.View;

class TestProgressFourthClickListener implements View.OnClickListener {
	
	final FragmentTestProgress progressFragment;
	
	TestProgressFourthClickListener(
			FragmentTestProgress progressFragment) {
		this.progressFragment = progressFragment;
	}
	
	@Override
	public void onClick(View v) {
		progressFragment.advanceLevel();
	}

}
