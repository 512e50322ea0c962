/*
 * Receives item-search results for the Flickr photo search fragment and stores each response
 * through setItems. A non-null completion code marks the end of the request: the pending request
 * is cleared, the completion status is recorded and the views are redrawn.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class FlickrItemsResponseHandler implements Sender
{
	FlickrItemsResponseHandler(FragmentFlickrPhotosSearch search)
	{
		this.search = search;
	}
	final FragmentFlickrPhotosSearch search;
	@Override
	public void send(TLRequestCompletion code, Response rsp)
	{
		TLALogger.debug("FragmentFlickrPhotosSearch::scheduleGettingItems::onData: completed code=" + code);
		boolean dirty = search.setItems(rsp);
		if (code != null)
		{
			search.pendingRequest = null;
			// A complete stored response counts as SUCCESS whatever code arrived; otherwise the
			// delivered code is kept.
			search.itemsCompletion = Response.isComplete(search.itemsResponse) ? TLRequestCompletion.SUCCESS : code;
			dirty = true;
		}
		if (dirty || (code != null))
			search.updateViews(true);
	}
}
