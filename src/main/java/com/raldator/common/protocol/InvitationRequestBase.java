/*
 * Builds one TLInvitation per JSON object. isSatisfied reads the type and creation date into a new
 * invitation, and child handlers parse the inviter and the group. isLeaf then clears the field and
 * hands the invitation to onInvitation.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder;

public abstract class InvitationRequestBase extends JsonBinder.Node {



	private final ProtocolContext session;
	private final TLApiTarget target;
	TLInvitation invitation;

	public InvitationRequestBase(ProtocolContext session_, TLApiTarget target_) {
		session = session_;
		target = target_;

		addObjectChild("inviter", new InvitationInviterHandler(this,session_,target_));
		addObjectChild("group", new GroupParser(this,session_,target_));
	}

	@Override
	public boolean isSatisfied() {
		invitation = reset();
		// The raw type string is stored alongside the value that TLInvitation.Type.fromCode maps
		// it to.
		invitation.mTypeS = getObject().getString("type");
		invitation.mType = TLInvitation.Type.fromCode(invitation.mTypeS);
		invitation.mTimeCreated = session.parseDate(getObject().getString("created"),false);
		return false;
	}

	@Override
	public boolean isLeaf() {
		TLInvitation inv_ = this.invitation;
		invitation = null;
		onInvitation(inv_);
		return false;
	}

	protected TLInvitation reset() {
		return new TLInvitation();
	}

	protected abstract void onInvitation(TLInvitation group_);



}
