/*
 * Handles the search summary's refresh button by dropping the data provider's search scenes and
 * then reloading the items.
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.common.root.TLALogger;

class RefreshClickListener implements View.OnClickListener
{
	//-------------------------------------
	//	Construction
	//-------------------------------------

    RefreshClickListener(FragmentSearchSummary summary)
    {
    	this.summary = summary;
    }

	//-------------------------------------
	//	View.OnClickListener
	//-------------------------------------

	@Override
	public void onClick(View v)
	{
		final FragmentSearchSummary s = summary;
		TLALogger.debug("FragmentSearchSummary::FragmentSearchSummary::refresh::onClick: ");
		// The release comes first, so reloadItems runs after the provider has dropped the earlier
		// search scenes.
		s.getApp().getDataProvider().releaseSearchScenes();
		s.reloadItems();
	}

	//-------------------------------------
	//	Fields
	//-------------------------------------

    final FragmentSearchSummary summary;
}
