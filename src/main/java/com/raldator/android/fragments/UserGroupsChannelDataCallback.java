/*
 * Receives the channel-list reply for one group entry. Every call hands the response to the entry.
 * A call that carries a completion code also clears the entry's pending request and records the
 * code.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class UserGroupsChannelDataCallback implements Sender {
	
	final FragmentUserGroups.GroupEntry channelItem;
	
	UserGroupsChannelDataCallback(
			FragmentUserGroups.GroupEntry channelItem) {
		this.channelItem = channelItem;
	}

	@Override
	public void send(TLRequestCompletion data, Response response) {
		channelItem.handleChannelsResponse(response);
		// With a null code, channelsRequest is left set, so the entry still counts as waiting.
		if (data != null) {
			channelItem.channelsRequest = null;
			channelItem.channelsCompletion = data;
			TLALogger.debug("FragmentUserGroups::UserData::mHandlerChannels::onData: ["+CommonUtils.describe(channelItem.brief)+"] completed - code="+data);
		}
	}
	
}
