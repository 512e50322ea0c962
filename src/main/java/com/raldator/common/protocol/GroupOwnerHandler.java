/*
 * Parses a user object and sets it as the owner of the group that GroupRequestBase is building, or
 * drops it when none is being built.
 */
package com.raldator.common.protocol;

class GroupOwnerHandler extends UserBaseParser {

	final GroupRequestBase parent;

	GroupOwnerHandler(GroupRequestBase parent_, ProtocolContext session_, TLApiTarget target_) {
		super(session_, target_);
		this.parent = parent_;
	}

	@Override
	protected void handleUser(TLUser owner_) {
		if(parent.group != null) {
			parent.group.mOwner = owner_;
		}
	}

}
