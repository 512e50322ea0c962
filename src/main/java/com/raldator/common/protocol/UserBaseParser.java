/*
 * Builds a TLUser with id and name from the current JSON object in isSatisfied. AvatarParser and
 * PermissionsParser children add avatars and permissions, and isLeaf clears the field and passes
 * the user to handleUser. Those children also read context for their logging.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder.Node;

/**
 * Parses TLUser
 */
public abstract class UserBaseParser extends Node
{
	final ProtocolContext					context;
	private final TLApiTarget				target;
	TLUser									user;

	public UserBaseParser(final ProtocolContext context, TLApiTarget target)
	{
		this.context = context;
		this.target = target;
		addObjectChild("avatar", new AvatarParser(this));
		addArrayChild("permissions", new PermissionsParser(this));
	}

	@Override
	public boolean isSatisfied()
	{
		this.user = reset();
		this.user.mBrief.mTarget = this.target;
		this.user.mBrief.mUuid = getObject().getString("id");
		this.user.mBrief.mTitle = getObject().getString("name");
		return false;
	}

	@Override
	public boolean isLeaf()
	{
		TLUser user = this.user;
		this.user = null;
		handleUser(user);
		return false;
	}

	protected TLUser reset()
	{
		return new TLUser();
	}

	protected abstract void handleUser(TLUser owner);
}
