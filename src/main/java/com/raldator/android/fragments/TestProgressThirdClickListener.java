/*
 * Click listener that starts the third progress test by calling doTest3 on the fragment it was
 * built with, whatever view was clicked.
 */
package com.raldator.android.fragments;

import android.view.View;

class TestProgressThirdClickListener implements View.OnClickListener {
	
	final FragmentTestProgress progressFragment;
	
	TestProgressThirdClickListener(
			FragmentTestProgress progressFragment) {
		this.progressFragment = progressFragment;
	}
	
	@Override
	public void onClick(View v) {
		progressFragment.doTest3();
	}

}
