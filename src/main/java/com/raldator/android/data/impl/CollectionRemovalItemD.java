/*
 * Network bitmap item that, when idle, removes its own key from the provider's networkBitmapCache,
 * skipping the removal when that cache is null.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;

class CollectionRemovalItemD extends DataItemBitmapFromNetwork {
	final DataProviderImpl owner;
	
	CollectionRemovalItemD(DataProviderImpl owner, String key, TLAApplication app) {
		super(key, app);
		this.owner = owner;
	}
	
	@Override
	protected void onIdle() {
		if (owner.networkBitmapCache != null)
			owner.networkBitmapCache.remove(key);
	}
}
