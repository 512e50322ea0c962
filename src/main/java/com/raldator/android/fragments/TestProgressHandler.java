/*
 * Handler for the progress test fragment that logs every message it receives. It treats what == 1
 * as handled with no further action and passes any other code to the base Handler.
 */
package com.raldator.android.fragments;

import android.os.Handler;
import android.os.Message;

import com.raldator.android.common.root.TLALogger;

class TestProgressHandler extends Handler {
	
	final FragmentTestProgress progressFragment;
	
	TestProgressHandler(FragmentTestProgress progressFragment) {
		this.progressFragment = progressFragment;
	}
	
	@Override
	public void handleMessage(Message msg) {
		TLALogger.debug("FragmentTestProgress::mHandlerDelayed::handleMessage: msg="+msg.what);
		boolean handled = false;
		switch (msg.what) {
			case 1:
				handled = true;
				break;
		}
		if (!handled) {
			super.handleMessage(msg);
		}
	};
	

}
