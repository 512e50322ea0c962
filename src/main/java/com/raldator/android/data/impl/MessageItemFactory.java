/*
 * Supplies new cache entries: each key becomes a fresh MessageLoadTask tied to this factory, the
 * owner's app, the source brief and the target brief's uuid as group id.
 */
package com.raldator.android.data.impl;

import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.TLDataItemImpl;

/*
 * Creates MessageLoadTask items for the data item cache.
 */
class MessageItemFactory implements DataItemCache.DataItemFactory
{
	final DataProviderImpl owner;

	final TLObjectBrief sourceBrief, targetBrief;


	MessageItemFactory(DataProviderImpl owner, TLObjectBrief sourceBrief, TLObjectBrief targetBrief)
	{
		this.owner = owner;

		this.sourceBrief = sourceBrief;
		this.targetBrief = targetBrief;
	}


	@Override public TLDataItemImpl create(final String key)
	{
		return createMessage(key);
	}


	public DataItemGroupMembers createMessage(final String key)
	{
		// The task keeps this factory so that, once idle, it can reach owner and drop its key from
		// groupMembersRequests.
		return new MessageLoadTask(this, key, owner.app, sourceBrief, targetBrief.mUuid);
	}
}
