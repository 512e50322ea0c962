/*
 * Lets ProgressModalView hide its spinner while the fragment's view animates in, and uses the
 * fragment's titled content as the blocking view.
 */
package com.raldator.android.app;

import android.view.View;

import com.raldator.android.views.ProgressModalView;

class FragmentTaskCallbacks implements ProgressModalView.ProgressDelegate {
	FragmentTaskCallbacks(BaseFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean isSpinnerVisible() {
		return !fragment.animating;
	}

	@Override
	public View getBlockingView() {
		return fragment.getTitledContent();
	}

	final BaseFragment fragment;
}
