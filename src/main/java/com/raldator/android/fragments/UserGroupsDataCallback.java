/*
 * Receives the reply to the groups request. Each call passes the response to the fragment. Once a
 * completion code arrives, it clears the pending request, stores the code, asks every group entry
 * to load its channels and schedules a list rebuild.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

import java.util.Collection;

class UserGroupsDataCallback implements
		Sender {

	final FragmentUserGroups groupsFragment;

	UserGroupsDataCallback(
			FragmentUserGroups groupsFragment) {
		this.groupsFragment = groupsFragment;
	}

	@Override
	public void send(TLRequestCompletion data, Response response) {
		groupsFragment.handleGroupsResponse(response);
		if (data != null) {
			groupsFragment.groupsRequest = null;
			groupsFragment.groupsCompletion = data;
			TLALogger.debug("FragmentUserGroups::mHandlerUserGroups::onData: completed - code="+data);
			// With no entry map, no channel loads start, but the rebuild is still scheduled.
			if (groupsFragment.groupEntries != null) {
				for (FragmentUserGroups.GroupEntry channelItem
						: (Collection<FragmentUserGroups.GroupEntry>) groupsFragment.groupEntries.values()) {
					channelItem.loadChannels();
				}
			}
			groupsFragment.refreshHandler.scheduleRebuild();
		}
	}

}
