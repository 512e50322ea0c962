package com.raldator.common.protocol;

/**
 * Parses Owner (TLUser) of TLVideo wrapped by {@link VideoBaseParser}
 */
class VideoOwnerParser extends UserBaseParser
{
	final VideoBaseParser					parent;

	VideoOwnerParser(final VideoBaseParser parent, ProtocolContext context, TLApiTarget target)
	{
		super(context, target);
		this.parent = parent;
	}

	@Override
	protected void handleUser(TLUser owner)
	{
		// An owner outside a video being parsed is ignored.
		if (parent.video != null)
			parent.video.mOwner = owner;
	}
}
