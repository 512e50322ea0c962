/*
 * Dispatches HelperViewUserNubbins message codes. Code 3 reloads items and passes arg1 != 0 as the
 * second flag, code 5 calls buildItemViews(false) and code 6 calls refreshViews(false). Any other
 * code goes to the base Handler.
 */
package com.raldator.android.views;

import android.os.Handler;
import android.os.Message;

class HelperViewUserNubbinsHandler extends Handler {
	final HelperViewUserNubbins owner;
	HelperViewUserNubbinsHandler(HelperViewUserNubbins owner) {
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		final boolean consumed ;
		switch(msg.what){
		case 3: // item reload due
			owner.scheduleGettingItems(false /* animateShowMoreItems */, msg.arg1 != 0);
			consumed = true ;
			break;
		case 5: // build item views
			owner.buildItemViews(false);
			consumed = true ;
			break;
		case 6: // refresh views
			owner.refreshViews(false);
			consumed = true ;
			break;
		default:
			consumed = false ;
		}
		if (!consumed)
			super.handleMessage(msg);
	}
}
