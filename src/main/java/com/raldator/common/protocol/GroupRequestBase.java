/*
 * Builds one TLGroup per JSON object. isSatisfied reads id, name, inviteCode and level into a new
 * group, and the owner handler attaches its user. isLeaf then clears the field and passes the
 * group to onGroup.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder;

public abstract class GroupRequestBase extends JsonBinder.Node {



	private final ProtocolContext session;
	private final TLApiTarget target;
	TLGroup group;

	public GroupRequestBase(ProtocolContext session_, TLApiTarget target_) {
		session = session_;
		target = target_;

		addObjectChild("owner", new GroupOwnerHandler(this,session_,target_));
	}

	@Override
	public boolean isSatisfied() {
		group = reset();
		group.mBrief.mTarget = target;
		group.mBrief.mUuid = getObject().getString("id");
		// The group's title comes from the "name" key, whereas channels use "title".
		group.mBrief.mTitle = getObject().getString("name");
		group.mInviteCode = getObject().getString("inviteCode");
		group.mRole = TLGroupRole.fromCode(getObject().getString("level"));
		return false;
	}

	@Override
	public boolean isLeaf() {
		TLGroup group_ = this.group;
		group = null;
		onGroup(group_);
		return false;
	}

	protected TLGroup reset() {
		return new TLGroup();
	}

	protected abstract void onGroup(TLGroup group_);



}
