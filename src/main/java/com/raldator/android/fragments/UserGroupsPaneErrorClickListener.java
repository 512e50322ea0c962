/*
 * Click listener for the error pane's button that logs the click and reloads the groups through
 * loadGroups, whatever view was clicked.
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.common.root.TLALogger;

class UserGroupsPaneErrorClickListener implements View.OnClickListener {
	
	final FragmentUserGroups groupsFragment;

	UserGroupsPaneErrorClickListener(
			FragmentUserGroups groupsFragment) {
		this.groupsFragment = groupsFragment;
	}


	@Override
	public void onClick(View v) {
		TLALogger.debug("FragmentUserGroups::onViewCreated::PaneErrorBtn::onClick:");
		groupsFragment.loadGroups();
	}
	
}
