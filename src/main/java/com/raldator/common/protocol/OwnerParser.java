package com.raldator.common.protocol;

/**
 * Parses Owner (TLUser) of TLScene wrapped by {@link SceneBaseParser}
 */
class OwnerParser extends UserBaseParser
{
	final SceneBaseParser					parent;

	OwnerParser(final SceneBaseParser parent, ProtocolContext context, TLApiTarget target)
	{
		super(context, target);
		this.parent = parent;
	}

	@Override
	protected void handleUser(TLUser owner)
	{
		// An owner outside a scene being parsed is ignored.
		if (parent.scene != null)
			parent.scene.mOwner = owner;
	}
}
