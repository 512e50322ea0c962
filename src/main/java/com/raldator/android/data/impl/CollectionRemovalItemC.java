/*
 * Local scene task that, when idle, removes its own key from the provider's bitmapResourceCache,
 * skipping this when that cache is null.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;

class CollectionRemovalItemC extends LocalSceneTask {
	final DataProviderImpl owner;
	
	CollectionRemovalItemC(DataProviderImpl owner, String key, TLAApplication app) {
		super(key, app);
		this.owner = owner;
	}

	@Override
	protected void onIdle() {
		if (owner.bitmapResourceCache != null)
			owner.bitmapResourceCache.remove(key);
	}
}
