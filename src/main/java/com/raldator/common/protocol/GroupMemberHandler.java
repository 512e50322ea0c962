package com.raldator.common.protocol;

class GroupMemberHandler extends UserBaseParser {

	final GroupUserRequestBase parent;

	GroupMemberHandler(GroupUserRequestBase parent_, ProtocolContext session_, TLApiTarget target_) {
		super(session_, target_);
		this.parent = parent_;
	}

	// the member fields are parsed straight into the group user being built
	@Override
	protected TLUser reset() {
		return parent.groupUser;
	}

	@Override
	protected void handleUser(TLUser owner_) {
	}

}
