/*
 * Group parser that attaches each parsed group to the invitation its InvitationRequestBase
 * currently holds; when no invitation is held, the group is dropped.
 */
package com.raldator.common.protocol;

/**
 * Parses TLGroup wrapped by {@link InvitationRequestBase}
 */
class GroupParser extends GroupRequestBase
{
 	final InvitationRequestBase							invitationParser;

	GroupParser(final InvitationRequestBase invitationParser, ProtocolContext context, TLApiTarget target)
	{
		super(context, target);
		this.invitationParser = invitationParser;
	}

	@Override
	protected void onGroup(final TLGroup group)
	{
		if (this.invitationParser.invitation != null)
			this.invitationParser.invitation.mGroup = group;
	}
}
