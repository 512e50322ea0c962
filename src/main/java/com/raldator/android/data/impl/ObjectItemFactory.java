/*
 * Factory a DataItemCache uses to build object items. Each key becomes an ObjectDataItem for the
 * stored brief, with brief1's uuid as the object id. The item is linked back to this factory so it
 * can clean up the provider's requests when idle.
 */
package com.raldator.android.data.impl;

import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.TLDataItemImpl;

class ObjectItemFactory implements DataItemCache.DataItemFactory {
	final DataProviderImpl owner;
	final TLObjectBrief brief;
	final TLObjectBrief brief1;
	
	ObjectItemFactory(DataProviderImpl owner, TLObjectBrief brief, TLObjectBrief brief1) {
		this.owner = owner;
		this.brief = brief;
		this.brief1 = brief1;
	}

	@Override
	public TLDataItemImpl create(String key) {
		return createObjectItem(key);
	}

	public TagsDataItem createObjectItem(String key) {
		return new ObjectDataItem(this, key, owner.app, brief, brief1.mUuid);
	}
}
