/*
 * A user-groups data item that, on going idle, uses its factory's owner to remove its own key from
 * userGroupsRequests.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.common.protocol.TLObjectBrief;

class ItemLoadTask extends DataItemUserGroups
{
	final ItemFactory factory;


	ItemLoadTask(ItemFactory factory, String key, TLAApplication app, TLObjectBrief sourceBrief, String feedId)
	{
		super(key, app, sourceBrief, feedId);
		this.factory = factory;
	}


	@Override
	protected void onIdle()
	{
		factory.owner.userGroupsRequests.remove(key);
	}
}
