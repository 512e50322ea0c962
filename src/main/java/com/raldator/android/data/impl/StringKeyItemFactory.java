/*
 * Factory a DataItemCache uses to create StringKeyDataItem objects for a stored brief and string.
 */
package com.raldator.android.data.impl;

import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.TLDataItemImpl;

class StringKeyItemFactory implements DataItemCache.DataItemFactory {
	final DataProviderImpl owner;
	final TLObjectBrief brief;
	final String key;

	StringKeyItemFactory(DataProviderImpl owner, TLObjectBrief brief, String key) {
		this.owner = owner;
		this.brief = brief;
		this.key = key;
	}

	@Override
	public TLDataItemImpl create(String key) {
		return createStringKeyItem(key);
	}
	  
	public DataItemTagView createStringKeyItem(String key) {
		// The cache key passed in names the item, while the factory's own key field is passed as
		// the tag list; these are two separate values.
		return new StringKeyDataItem(this, key, owner.app, brief, this.key);
	}
}
