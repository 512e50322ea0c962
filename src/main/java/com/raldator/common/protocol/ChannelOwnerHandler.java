/*
 * Parses a user object and stores it as the owner of the channel that ChannelRequestBase is
 * building.
 */
package com.raldator.common.protocol;

class ChannelOwnerHandler extends UserBaseParser {

	final ChannelRequestBase parent;

	ChannelOwnerHandler(ChannelRequestBase parent_, ProtocolContext session_, TLApiTarget target_) {
		super(session_, target_);
		this.parent = parent_;
	}

	@Override
	protected void handleUser(TLUser owner_) {
		// The user is dropped when no channel is being built.
		if(parent.channel != null) {
			parent.channel.mOwner = owner_;
		}
	}

}
