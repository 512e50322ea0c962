/*
 * On click, opens the app's own search screen with the current Flickr query. When the fragment is
 * not activated or the query is empty, it only logs.
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.TLActivityBase;
import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.CommonUtils;

class SearchRaldaTorClickListener implements View.OnClickListener
{
	SearchRaldaTorClickListener(FragmentFlickrPhotosSearch search)
	{
		this.search = search;
	}
	final FragmentFlickrPhotosSearch search;
	@Override
	public void onClick(View view)
	{
		if (!search.isActivated())
			TLALogger.debug("FragmentFlickrPhotosSearch::mOnSearchRaldaTor::onClick: not activated");
		else if (CommonUtils.isEmpty(search.query))
			TLALogger.debug("FragmentFlickrPhotosSearch::mOnSearchRaldaTor::onClick: no query");
		else
		{
			// The cast requires the host activity to be a TLActivityBase; the returned ShowType is
			// only logged.
			TLActivityBase.ShowType r = ((TLActivityBase)search.getAppActivity()).goSearchFragment(search.query);
			TLALogger.debug("FragmentFlickrPhotosSearch::mOnSearchRaldaTor::onClick: show=" + r);
		}
	}
}
