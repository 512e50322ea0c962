/*
 * Parses a user object and sets it as the inviter of the invitation that InvitationRequestBase is
 * building; it is dropped when none is being built.
 */
package com.raldator.common.protocol;

class InvitationInviterHandler extends UserBaseParser {

	final InvitationRequestBase parent;

	InvitationInviterHandler(InvitationRequestBase parent_, ProtocolContext session_, TLApiTarget target_) {
		super(session_, target_);
		this.parent = parent_;
	}

	@Override
	protected void handleUser(TLUser inviter_) {
		if(parent.invitation != null) {
			parent.invitation.mInviter = inviter_;
		}
	}

}
