/*
 * Finishes a join task through two delayed messages. Message 2 calls releaseUserGroups, reloads
 * the owner's groups and queues message 1 a second later. Message 1 finishes the task.
 */
package com.raldator.android.fragments;

import android.os.Handler;
import android.os.Message;

import com.raldator.common.root.TLRequestCompletion;

class UserGroupsJoinHandler extends Handler {
	
	final FragmentUserGroups.JoinTask joinTask;
	
	UserGroupsJoinHandler(
			FragmentUserGroups.JoinTask joinTask) {
		this.joinTask = joinTask;
	}
	
	@Override
	public void handleMessage(Message msg) {
		boolean handled = false;
		switch (msg.what) {
			case 1: {
				handled = true;
				// arg1 must be a valid TLRequestCompletion ordinal and obj a String or null, or
				// the index or the cast throws.
				joinTask.finish(
						TLRequestCompletion.values()[msg.arg1],
						(String) msg.obj,
						true);
				break;
			}
			case 2: {
				handled = true;
				joinTask.app.getDataProvider().releaseUserGroups();
				joinTask.owner.loadGroups();
				sendEmptyMessageDelayed(1, 1000L);
				break;
			}
		}
		if (!handled) {
			super.handleMessage(msg);
		}
	}
	
}
