/*
 * Gives SwipeRefreshHelper the fragment's progress pane and inflates content views with the
 * support action bar's themed context, passing each through registerView so the app fonts are
 * applied.
 */
package com.raldator.android.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raldator.android.views.SwipeRefreshHelper;
import com.raldator.android.views.TitleDrawer;

class ContentViewFactory implements SwipeRefreshHelper.SwipeHost {
	ContentViewFactory(BaseFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public TitleDrawer getPane() {
		return fragment.progress;
	}

	@Override
	public View inflate(int layoutId, ViewGroup vg) {
		final LayoutInflater li = LayoutInflater.from(fragment.getAppActivity().getSupportActionBar().getThemedContext());
		// attachToRoot is false, so the view is returned without being added to vg.
		return fragment.registerView(li.inflate(layoutId, vg, false));
	}

	final BaseFragment fragment;
}
