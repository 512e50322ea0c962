/*
 * Dialog button listener that shares a group's invite code through the hosting activity. It does
 * nothing unless the fragment still has a dialog and is activated. A failed share is only logged.
 */
package com.raldator.android.fragments;

import android.content.DialogInterface;

import com.raldator.android.TLActivityBase;
import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.TLGroup;

class UserGroupsShareGroupListener implements DialogInterface.OnClickListener {
	
	final FragmentUserGroups groupsFragment;
	final TLGroup group;
	
	UserGroupsShareGroupListener(
			FragmentUserGroups groupsFragment,
			TLGroup group) {
		this.groupsFragment = groupsFragment;
		this.group = group;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		TLALogger.debug("FragmentUserGroups::doShareGroup::onClick: ");
		do {
			if (!groupsFragment.hasDialog()) {
				TLALogger.debug("FragmentUserGroups::doShareGroup::onClick: no dialog");
				break;
			}
			
			if (!groupsFragment.isActivated()) {
				TLALogger.debug("FragmentUserGroups::doShareGroup::onClick: not activated");
				break;
			}
			
			// The cast requires the host activity to be a TLActivityBase; any other activity
			// throws ClassCastException.
			TLActivityBase activity = (TLActivityBase) groupsFragment.getAppActivity();
			// Passes the group's brief and invite code as captured when the listener was created.
			if (!activity.shareGroupInviteCode(
					group.mBrief, group.mInviteCode, "usergroups")) {
				TLALogger.debug("FragmentUserGroups::doShareGroup::onClick: shareGroupInviteCode failed");
			}
		} while (false);
	}
	
}
