/*
 * Factory a DataItemCache uses for area searches. It keeps the provider, the brief, the scene id
 * and the search area, and for each key creates a SearchAreaDataItem with these values. It passes
 * itself to the item so the item can remove its key from the provider when idle.
 */
package com.raldator.android.data.impl;

import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLSearchArea;
import com.raldator.common.root.TLDataItemImpl;

class SearchAreaItemFactory implements DataItemCache.DataItemFactory {
	final DataProviderImpl owner;
	final TLObjectBrief brief;
	final String sceneId;
	final TLSearchArea area;

	SearchAreaItemFactory(DataProviderImpl owner, TLObjectBrief brief,
			String sceneId, TLSearchArea area) {
		this.owner = owner;
		this.brief = brief;
		this.sceneId = sceneId;
		this.area = area;
	}

	@Override
	public TLDataItemImpl create(String key) {
		return createSearchAreaItem(key);
	}

	public SearchSceneRequest createSearchAreaItem(String key) {
		return new SearchAreaDataItem(this, key, owner.app, brief,
				sceneId, area);
	}
}
