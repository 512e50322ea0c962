/*
 * Connects the fragment's TitleDrawer to the host's support action bar. Content counts as shown
 * while the bar is showing, the busy state shows or hides the bar, and drawing renders the
 * window's decor view into the canvas.
 */
package com.raldator.android.app;

import android.graphics.Canvas;

import com.raldator.android.views.TitleDrawer;

class FragmentProgressCallbacks implements TitleDrawer.TitleDrawerHost {
	FragmentProgressCallbacks(BaseFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean isContentShown() {
		return fragment.getAppActivity().getSupportActionBar().isShowing();
	}

	@Override
	public void setBusy(boolean show) {
		// Skipped when the fragment is not added, because getActivity() is then null.
		if (fragment.isAdded()) {
			if (show)
				fragment.getAppActivity().getSupportActionBar().show();
			else
				fragment.getAppActivity().getSupportActionBar().hide();
		}
	}

	@Override
	public void drawInto(Canvas canvas) {
		// Only an activated fragment draws; otherwise the canvas is left untouched.
		if (fragment.isActivated()) {
			fragment.getAppActivity().getWindow().getDecorView().draw(canvas);
		}
	}

	final BaseFragment fragment;
}
