/*
 * Receives one search area's results. Each call stores the response into that area's AreaData, and
 * a non-null completion closes the area's request and tells the fragment to update its results.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

// update data view
class SearchItemsCompletion implements Sender
{
	//-------------------------------------
	//	Construction
	//-------------------------------------

	SearchItemsCompletion(FragmentSearchSummary summary, FragmentSearchSummary.AreaData state)
	{
		this.summary = summary;
		this.state = state;
	}

	//-------------------------------------
	//	Sender
	//-------------------------------------

	@Override
	public void send(TLRequestCompletion completion, Response response)
	{
		TLALogger.debug("FragmentSearchSummary::scheduleGettingItemsRemote::onData: [" + state.area + "] completed code=" + completion);
		final FragmentSearchSummary.AreaData p = state;
		p.setItems(response);

		if (completion != null)
		{
			p.action = null;
			// Success is judged on the stored response, so a complete response counts as SUCCESS
			// even when another code arrives, while an incomplete one keeps the given code, such
			// as a failure.
			p.completion = Response.isComplete(p.response) ? TLRequestCompletion.SUCCESS : completion;
			summary.updateResults();
		}
	}

	//-------------------------------------
	//	Fields
	//-------------------------------------

	private final FragmentSearchSummary summary;
	private final FragmentSearchSummary.AreaData state;
}
