/*
 * Waits for the fragment's list view to get a real size after layout, then marks the fragment
 * ready, unregisters itself and builds the item views. Until both width and height are positive,
 * each layout pass is ignored, so item views are not built against a zero-sized list.
 */
package com.raldator.android.fragments;

import android.view.View;
import android.view.ViewTreeObserver;

import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;

class FlickrLayoutObserver implements ViewTreeObserver.OnGlobalLayoutListener
{
	FlickrLayoutObserver(FragmentFlickrPhotosSearch search)
	{
		this.search = search;
	}
	final FragmentFlickrPhotosSearch search;
	@Override
	public void onGlobalLayout()
	{
		// Once ready, later layout passes return here at once.
		if (search.ready)
			return;
		final View o = search.getView();
		if (o == null)
			return;
		final View listView = search.getListView();
		final int vpw = listView.getWidth();
		final int vph = listView.getHeight();
		TLALogger.debug("FragmentFlickrPhotosSearch::mGlobalLayoutObserser::onGlobalLayout: vp.w=" + vpw + " vp.h=" + vph);
		if ((vpw <= 0) || (vph <= 0))
			;
		else
		{
			search.ready = true;
			// Unregistered before building, so no further layout callbacks reach this observer.
			ViewUtils.removeGlobalLayoutListenerCompat(o, search.globalLayoutListener);
			search.buildItemViews(true);
		}
	}
}
