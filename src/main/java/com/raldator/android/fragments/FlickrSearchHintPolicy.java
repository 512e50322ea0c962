/*
 * Decides when the Flickr search fragment may show a hint. On top of the base rule, there must be
 * visible items, no loading, no running item animation and no open dialog. Showing a hint and
 * finishing one are no-ops here.
 */
package com.raldator.android.fragments;

import com.raldator.android.app.BaseFragment;
import com.raldator.android.hints.Hint;
import com.raldator.android.hints.HintHelper;
import com.raldator.common.root.CommonUtils;

class FlickrSearchHintPolicy extends BaseFragment.FragmentHintHost
{
	FlickrSearchHintPolicy(FragmentFlickrPhotosSearch search)
	{
		// Qualified superclass construction binds the inner FragmentHintHost to the given fragment
		// as its enclosing instance.
		search.super();
		this.search = search;
	}
	final FragmentFlickrPhotosSearch search;
	@Override
	public boolean canShowHint()
	{
		return (super.canShowHint() && !CommonUtils.isEmpty(search.visibleItems)
			&& !search.isLoading() && !search.isItemAnimationRunning() && !search.hasDialog());
	}
	@Override
	public void        showHint(HintHelper.HintViewProvider_Interface h)
	{
	}
	@Override
	public void        onHintFinished(Hint h, boolean unused)
	{
	}
}
