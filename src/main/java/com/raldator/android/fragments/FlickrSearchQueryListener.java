/*
 * Reacts to the search box. Each edit is stored as queryEditing. A submitted query that is
 * non-blank and differs from the current one clears any pending request, becomes the fragment's
 * query and starts a new item request.
 */
package com.raldator.android.fragments;

import android.support.v7.widget.SearchView;
import android.text.TextUtils;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.CommonUtils;

class FlickrSearchQueryListener implements SearchView.OnQueryTextListener
{
	FlickrSearchQueryListener(FragmentFlickrPhotosSearch search)
	{
		this.search = search;
	}
	final FragmentFlickrPhotosSearch search;
	// query text submitted
	@Override
	public boolean onQueryTextSubmit(String s)
	{
		boolean res = false;
		// A blank submission returns true, so SearchView treats it as handled; other submissions
		// return false.
		if ((s != null) && (TextUtils.getTrimmedLength(s) <= 0))
		{
			TLALogger.debug("FragmentFlickrPhotosSearch::onCreateOptionsMenu::onQueryTextSubmit: search - no query");
			res = true;
		}
		else
		{
			final String search1 = s.trim();
			// The comparison uses the trimmed text, so submitting "cats " after "cats" does not
			// restart the search.
			if (CommonUtils.equalsNullSafe(search.query, search1))
				TLALogger.debug("FragmentFlickrPhotosSearch::onCreateOptionsMenu::onQueryTextSubmit: search - query not changed");
			else
			{
				if (search.pendingRequest != null)
				{
					// The pending request's Runnable is run and then dropped before the query
					// changes, so it is not left over for the new search.
					search.pendingRequest.run();
					search.pendingRequest = null;
				}
				search.query = search1;
				search.requestItems(false);
			}
		}
		return res;
	}

	@Override
	public boolean onQueryTextChange(String s)
	{
		// remembers the text being edited
		search.queryEditing = s;
		// Returning false leaves SearchView's default handling of the change in place.
		return false;
	}
}
