/*
 * Suggestions item built from a catalog, a list, a text and a limit. When idle, it removes its own
 * key from the provider's suggestSearchCache, and a null cache skips the removal.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.common.protocol.TLObjectBrief;

class CollectionRemovalItemH extends DataItemSuggestions {
	final DataProviderImpl owner;
	
	CollectionRemovalItemH(DataProviderImpl owner, String key, TLAApplication app,
			TLObjectBrief catalog, String list, String text, int limit) {
		super(key, app, catalog, list, text, limit);
		this.owner = owner;
	}

	@Override
	protected void onIdle() {
		if (owner.suggestSearchCache != null)
			owner.suggestSearchCache.remove(key);
	}
}
