/*
 * Click handler for the search summary's error pane button. Each tap logs and calls reloadItems on
 * the fragment, retrying the item load; unlike the refresh button, it does not call
 * releaseSearchScenes first.
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.common.root.TLALogger;

class PaneErrorClickListener2 implements View.OnClickListener
{
	//-------------------------------------
	//	Construction
	//-------------------------------------

    PaneErrorClickListener2(FragmentSearchSummary summary)
    {
       	this.summary = summary;
    }

	//-------------------------------------
	//	View.OnClickListener
	//-------------------------------------

	@Override
	public void onClick(View v)
	{
       	TLALogger.debug("FragmentSearchSummary::onViewCreated::PaneErrorBtn::onClick:");
        summary.reloadItems();
	}

	//-------------------------------------
	//	Fields
	//-------------------------------------

    private final FragmentSearchSummary summary;
}
