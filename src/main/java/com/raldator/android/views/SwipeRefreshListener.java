package com.raldator.android.views;

import android.support.v4.widget.SwipeRefreshLayoutExt;
import android.view.View;

import com.raldator.android.R;

/**
 * Callbacks from the swipe layout: onRefresh starts a refresh, onPullStarted shows the progress view
 * in the pane, onPullEnded removes it.
 */
class SwipeRefreshListener implements SwipeRefreshLayoutExt.OnRefreshListener {

	final SwipeRefreshHelper owner;

	SwipeRefreshListener(final SwipeRefreshHelper owner)
	{
		this.owner = owner;
	}

	@Override
	public void onRefresh() {
		if (owner.refreshClickListener != null)
			owner.refreshClickListener.onClick(null);
	}

	@Override
	public void onPullStarted() {
		final TitleDrawer pane = owner.host.getPane();
		// Only one progress view is inflated at a time; a pane without a view gets none.
		if ((pane != null && pane.hasView()) && owner.progressView == null) {
			owner.progressView = owner.host.inflate(R.layout.actionmode_swipetorefresh, pane.getContainer());
			pane.hideView(owner.progressView, true);
		}
	}

	@Override
	public void onPullEnded() {
		if (owner.progressView != null) {
			final View view = owner.progressView;
			// The field is cleared first so a later onPullStarted call can inflate a fresh progress view.
			owner.progressView = null;
			final TitleDrawer pane = owner.host.getPane();
			if (pane != null) {
				pane.showView(view, true);
			}
		}
	}
}
