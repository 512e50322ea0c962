/*
 * Handler for the search summary that, on message code 1, rebuilds the item views through
 * buildItemViews(false); any other code goes to the base Handler.
 */
package com.raldator.android.fragments;

import android.os.Handler;
import android.os.Message;

import com.raldator.android.common.root.TLALogger;

class SearchHandler extends Handler
{
	//-------------------------------------
	//	Construction
	//-------------------------------------

    SearchHandler(FragmentSearchSummary summary)
    {
    	this.summary = summary;
    }

	//-------------------------------------
	//	Handler
	//-------------------------------------

	@Override
	public void handleMessage(Message msg)
	{
       	final String text = "FragmentSearchSummary::getHandlerDelayed::handleMessage: msg=" + msg.what;
       	TLALogger.debug(text);

    	// handled records whether the switch took the message, so only unmatched codes reach
    	// super.handleMessage; for example, what=1 is handled here, while what=2 falls through.
    	boolean handled = false;
    	switch (msg.what)
    	{
    	case 1:
    		summary.buildItemViews(false);
	        handled = true;
    		break;

		default:
			break;
    	}

    	if (!handled)
    		super.handleMessage(msg);
	}

	//-------------------------------------
	//	Fields
	//-------------------------------------

    final FragmentSearchSummary summary;
}
