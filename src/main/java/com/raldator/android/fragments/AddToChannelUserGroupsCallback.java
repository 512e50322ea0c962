/*
 * Receives the user-group load results for FragmentAddToChannel and passes each response to the
 * owner's onGroupsLoaded. On the final call, which has a non-null completion code, it also clears
 * the owner's groupsRequest and starts channel loading for every group state the owner holds.
 * Intermediate calls with a null code only update the groups.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

import java.util.Collection;

/**
 * A sender implementation for loading user groups.
 *
 * Note that it also initiates group channels loading.
 *
 * @see com.raldator.android.fragments.FragmentAddToChannel.GroupState#loadChannels()
 */
class AddToChannelUserGroupsCallback implements Sender {
    final FragmentAddToChannel owner;

    AddToChannelUserGroupsCallback(FragmentAddToChannel owner) {
        this.owner = owner;
    }

    @Override
    public void send(TLRequestCompletion completion, Response response) {
        owner.onGroupsLoaded(response);
        // A null completion means the request is still running, so only the final call clears the
        // request and triggers the channel loads.
        if (completion != null) {
            owner.groupsRequest = null;
            TLALogger.debug("FragmentAddToChannel::mHandlerUserGroups::onData: completed - code=" + completion);

            if (owner.groupStates != null) {
                for (FragmentAddToChannel.GroupState state : (Collection<FragmentAddToChannel.GroupState>) owner.groupStates.values()) {
                    state.loadChannels();
                }
            }
        }
    }
}
