/*
 * Progress delegate for HelperViewUserNubbins: the owner's view is the one blocked while progress
 * shows, and the spinner is always reported as visible.
 */
package com.raldator.android.views;

import android.view.View;

class HelperViewCustomViewSource implements ProgressModalView.ProgressDelegate {
	final HelperViewUserNubbins owner;
	HelperViewCustomViewSource(HelperViewUserNubbins owner) {
		this.owner = owner;
	}

	@Override
	public View getBlockingView() {
		return owner.view;
	}

	@Override
	public boolean isSpinnerVisible() {
		return true;
	}
}
