/*
 * Dialog button listener that retries a join with the invite code and refresh flag it captured, so
 * the retry repeats the earlier call to startJoin.
 */
package com.raldator.android.fragments;

import android.content.DialogInterface;

import com.raldator.android.common.root.TLALogger;

class UserGroupsJoinRetryListener implements DialogInterface.OnClickListener {
	
	final FragmentUserGroups groupsFragment;
	final String inviteCode;
	/**
	 * Passed unchanged as the second argument of startJoin.
	 */
	final boolean forceRefresh; 
	
	UserGroupsJoinRetryListener(
			FragmentUserGroups groupsFragment,
			String inviteCode,
			boolean forceRefresh) {
		this.groupsFragment = groupsFragment;
		this.inviteCode = inviteCode;
		this.forceRefresh = forceRefresh;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		TLALogger.debug("FragmentUserGroups::onJoiningCompleted::onClick: retry");
		groupsFragment.startJoin(inviteCode, forceRefresh);
	}

}
