/*
 * Shares the group whose ListItem is stored as the clicked view's tag. A tag of any other type
 * makes the cast throw.
 */
package com.raldator.android.fragments;

import android.view.View;

class UserGroupsTagClickListener implements View.OnClickListener {
	
	final FragmentUserGroups groupsFragment;
	
	UserGroupsTagClickListener(
			FragmentUserGroups groupsFragment) {
		this.groupsFragment = groupsFragment;
	}
	
	@Override
	public void onClick(View v) {
		FragmentUserGroups.ListItem item = (FragmentUserGroups.ListItem) v.getTag();
		groupsFragment.shareGroup(item);
	}
	
}
