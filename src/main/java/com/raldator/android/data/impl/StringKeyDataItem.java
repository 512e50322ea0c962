/*
 * Tag view item for one tag list, created by StringKeyItemFactory; when idle, it removes its own
 * key from the provider's tagViewRequests through the factory's owner.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.common.protocol.TLObjectBrief;

class StringKeyDataItem extends DataItemTagView {
	final StringKeyItemFactory factory;

	StringKeyDataItem(StringKeyItemFactory factory, String key,
			TLAApplication app, TLObjectBrief brief, String tagList) {
		super(key, app, brief, tagList);
		this.factory = factory;
	}

	@Override
	protected void onIdle() {
		factory.owner.tagViewRequests.remove(key);
	}
}
