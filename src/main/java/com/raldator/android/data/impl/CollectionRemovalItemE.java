/*
 * App data item that, when idle, removes its own key from the provider's localBitmapCache,
 * skipping this when the cache is null.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;

class CollectionRemovalItemE extends AppDataItem {
	final DataProviderImpl owner;
	
	CollectionRemovalItemE(DataProviderImpl owner, String key, TLAApplication app) {
		super(key, app);
		this.owner = owner;
	}
	
	@Override
	protected void onIdle() {
		if (owner.localBitmapCache != null)
			owner.localBitmapCache.remove(key);
	}
}
