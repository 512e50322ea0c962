/*
 * Factory an LruDataItemCache uses to create ObjectTouchDataItem objects. Each key gets the stored
 * brief plus the type and uuid taken from brief1. Unlike the other factories, it does not pass
 * itself to the item.
 */
package com.raldator.android.data.impl;

import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.TLDataItemImpl;

class TypedItemFactory implements LruDataItemCache.LruItemFactory {
	final DataProviderImpl owner;
	final TLObjectBrief brief;
	final TLObjectBrief brief1;
	
	TypedItemFactory(DataProviderImpl owner, TLObjectBrief brief, TLObjectBrief brief1) {
		this.owner = owner;
		this.brief = brief;
		this.brief1 = brief1;
	}

	@Override
	public TLDataItemImpl create(String key) {
		return createTypedItem(key);
	}

	public ObjectTouchDataItem createTypedItem(String key) {
		return new ObjectTouchDataItem(key, owner.app, brief, brief1.mType, brief1.mUuid);
	}
}
