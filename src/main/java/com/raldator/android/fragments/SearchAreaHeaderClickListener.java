/*
 * Click listener for a search-area header, such as the own or global results header. It opens the
 * user-scenes screen for that area with the current query.
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.TLSearchArea;

class SearchAreaHeaderClickListener implements View.OnClickListener
{
	//-------------------------------------
	//	Construction
	//-------------------------------------

    SearchAreaHeaderClickListener(SearchSummaryListener outer, TLSearchArea area)
    {
    	this.outer = outer;
    	this.area = area;
    }

    //-------------------------------------
	//	View.OnClickListener
	//-------------------------------------

    @Override
    public void onClick(View v)
    {
       	final String text = "FragmentSearchSummary::mViewListListener::createHeaderView: [area] a=" + area;
       	TLALogger.debug(text);

		final SearchSummaryListener o = outer;
		// Three checks must all pass: a ready list (an activated fragment), a non-null area and
		// non-null params. Otherwise the click is only logged.
		if (o.isReady())
		{
			if (area != null)
			{
	            // summary is read from the outer listener, the same fragment whose isReady was
	            // just checked.
	            final FragmentSearchSummary s = outer.summary;
				if (s.params != null)
				{
					// Passes the areas that had results, as a bitmask, so the next
					// screen knows which areas are not empty.
					final FragmentUserScenes.Params m = FragmentUserScenes.Params.ofSearch(s.params.query, area, TLSearchArea.toBitmask(s.nonEmptyAreas));
	    			s.getAppActivity().getNavigator().go(FragmentUserScenes.class, 34, m, null);
				}
			}
		}
    }

	//-------------------------------------
	//	Fields
	//-------------------------------------

    final SearchSummaryListener outer;
    final TLSearchArea area;
}
