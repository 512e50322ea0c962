/*
 * OpenGraph data item that, once it becomes idle, removes its own key from the provider's
 * opengraphCache unless that cache is null.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;

class CollectionRemovalItemF extends OpenGraphDataItem {
	final DataProviderImpl owner;
	
	CollectionRemovalItemF(DataProviderImpl owner, String key, TLAApplication app, String id, boolean allowFallback) {
		super(key, app, id, allowFallback);
		this.owner = owner;
	}

	@Override
	protected void onIdle() {
		if (owner.opengraphCache != null)
			owner.opengraphCache.remove(key);
	}
}
