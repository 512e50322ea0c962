/*
 * Dispatches numbered messages to the Flickr search fragment on this handler's thread: 3 schedules
 * fetching items, 5 requests items and 6 builds item views. Any other message falls through to the
 * base Handler.
 */
package com.raldator.android.fragments;

import android.os.Handler;
import android.os.Message;

class FlickrSearchHandler extends Handler
{
	FlickrSearchHandler(FragmentFlickrPhotosSearch search)
	{
		this.search = search;
	}
	final FragmentFlickrPhotosSearch search;
	@Override
	public void handleMessage(Message msg)
	{
		boolean done = true;
		switch (msg.what)
		{
			case 3:
			{
				// arg1 carries a flag, with nonzero meaning true, for the second argument of
				// scheduleGettingItems.
				search.scheduleGettingItems(false, msg.arg1 != 0);
				break;
			}
			case 5:
			{
				search.requestItems(false);
				break;
			}
			case 6:
			{
				search.buildItemViews(false);
				break;
			}
			default:
				done = false;
		}
		if (done)
			;
		else
			super.handleMessage(msg);
	}
}
