/*
 * Builds one TLGroupUser per JSON object. isSatisfied sets the target, the in-group id and the
 * role, and GroupMemberHandler parses the member fields into this same instance. isLeaf then
 * clears the field and passes it to onGroupUser.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder;

public abstract class GroupUserRequestBase extends JsonBinder.Node {


	private final ProtocolContext session;
	private final TLApiTarget target;
	TLGroupUser groupUser;

	public GroupUserRequestBase(ProtocolContext session_, TLApiTarget target_) {
		session = session_;
		target = target_;

		addObjectChild("member", new GroupMemberHandler(this,session_,target_));
	}

	@Override
	public boolean isSatisfied() {
		groupUser = reset();
		groupUser.mBrief.mTarget = target;
		// The object's "id" goes to mUuidInGroup, not into the brief.
		groupUser.mUuidInGroup = getObject().getString("id");
		groupUser.mRole = TLGroupRole.fromCode(getObject().getString("level"));
		return false;
	}

	@Override
	public boolean isLeaf() {
		TLGroupUser group_ = this.groupUser;
		groupUser = null;
		onGroupUser(group_);
		return false;
	}

	protected TLGroupUser reset() {
		return new TLGroupUser();
	}

	protected abstract void onGroupUser(TLGroupUser group_);



}
