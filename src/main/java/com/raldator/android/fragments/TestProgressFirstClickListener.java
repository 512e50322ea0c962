/*
 * Click listener that starts the first progress test by calling doTest1 on the fragment it was
 * built with, whatever view was clicked.
 */
package com.raldator.android.fragments;

import android.view.View;

class TestProgressFirstClickListener implements View.OnClickListener {
	
	final FragmentTestProgress progressFragment;
	
	TestProgressFirstClickListener(
			FragmentTestProgress progressFragment) {
		this.progressFragment = progressFragment;
	}
	
	@Override
	public void onClick(View v) {
		progressFragment.doTest1();
	}

}
