/*
 * Binds a pull-to-refresh layout when it is attached and exposes its refreshing state and progress
 * position. The layout's callbacks go to a SwipeRefreshListener, which calls refreshClickListener
 * and asks the host to inflate a progress view into the title drawer. That view is held in
 * progressView from the start of a pull to its end.
 */
package com.raldator.android.views;

import android.support.v4.widget.SwipeRefreshLayoutExt;
import android.view.View;
import android.view.ViewGroup;

import com.raldator.android.R;

public class SwipeRefreshHelper extends ViewAttacher {

	private SwipeRefreshLayoutExt swipeLayout;
	private final SwipeRefreshLayoutExt.OnRefreshListener refreshListener = new SwipeRefreshListener(this);
	/**
	 * Called with a null view whenever the layout triggers a refresh.
	 */
	View.OnClickListener refreshClickListener;
	View progressView;

	final SwipeHost host;

	public interface SwipeHost {
		View inflate(int layoutId, ViewGroup container);

		TitleDrawer getPane();
	}

	public SwipeRefreshHelper(final SwipeHost host)
	{
		this.host = host;
	}

	public boolean isRefreshing()
	{
		// Reports false when no refresh layout is attached, and the setters below do nothing in
		// that case.
		return swipeLayout != null && swipeLayout.isRefreshing();
	}

	public void setRefreshing(final boolean refreshing) {
		if (swipeLayout != null)
			swipeLayout.setRefreshing(refreshing);
	}

	public void setProgressTop(final int top) {
		if (swipeLayout != null)
			swipeLayout.setProgressTop(top);
	}

	public void setRefreshClickListener(final View.OnClickListener listener)
	{
		refreshClickListener = listener;
	}

	@Override
	protected void onAttached(final View view)
	{
		super.onAttached(view);
		// Only a SwipeRefreshLayoutExt is adopted; any other view leaves swipeLayout unchanged.
		if (view instanceof SwipeRefreshLayoutExt) {
			swipeLayout = (SwipeRefreshLayoutExt)view;
			swipeLayout.setColorScheme(
					R.color.fragment_progress_thin_color1, R.color.fragment_progress_thin_color2,
					R.color.fragment_progress_thin_color3, R.color.fragment_progress_thin_color4);
			swipeLayout.setOnRefreshListener(refreshListener);
		}
	}

	@Override
	protected void onDetached(final View view)
	{
		// The listener is removed so that the detached layout no longer calls back into this
		// helper.
		if (swipeLayout != null) {
			swipeLayout.setOnRefreshListener(null);
		}
		swipeLayout = null;
		super.onDetached(view);
	}
}
