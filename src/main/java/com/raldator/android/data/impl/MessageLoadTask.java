/*
 * A group-members data item that, on going idle, uses its factory's owner to remove its own key
 * from groupMembersRequests.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.common.protocol.TLObjectBrief;

class MessageLoadTask extends DataItemGroupMembers
{
	final MessageItemFactory factory;


	MessageLoadTask(MessageItemFactory factory, String key, TLAApplication app, TLObjectBrief sourceBrief, String groupId)
	{
		super(key, app, sourceBrief, groupId);
		this.factory = factory;
	}


	@Override
	protected void onIdle()
	{
		factory.owner.groupMembersRequests.remove(key);
	}
}
