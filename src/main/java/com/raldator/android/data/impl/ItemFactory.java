/*
 * Supplies new cache entries: each key becomes a fresh ItemLoadTask tied to this factory, the
 * owner's app, the source brief and the target brief's uuid.
 */
package com.raldator.android.data.impl;

import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.TLDataItemImpl;

/*
 * Creates ItemLoadTask items for the data item cache.
 */

class ItemFactory implements DataItemCache.DataItemFactory
{
	final DataProviderImpl owner;

	final TLObjectBrief sourceBrief, targetBrief;


	ItemFactory(DataProviderImpl owner, TLObjectBrief sourceBrief, TLObjectBrief targetBrief)
	{
		this.owner = owner;

		this.sourceBrief = sourceBrief;
		this.targetBrief = targetBrief;
	}


	@Override public TLDataItemImpl create(final String key)
	{
		return createItem(key);
	}


	public DataItemUserGroups createItem(final String key)
	{
		// The task keeps this factory so that, once idle, it can reach owner and drop its key from
		// userGroupsRequests.
		return new ItemLoadTask(this, key, owner.app, sourceBrief, targetBrief.mUuid);
	}
}
