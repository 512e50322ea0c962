/*
 * Video suggestion item for one text that, once idle, removes its own key from the provider's
 * youtubeSuggestCache unless that cache is null.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;

class CollectionRemovalItemJ extends DataItemSuggestVideo {
	final DataProviderImpl owner;
	
	CollectionRemovalItemJ(DataProviderImpl owner, String key, TLAApplication app, String text) {
		super(key, app, text);
		this.owner = owner;
	}

	@Override
	protected void onIdle() {
		if (owner.youtubeSuggestCache != null)
			owner.youtubeSuggestCache.remove(key);
	}
}
