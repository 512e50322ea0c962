/*
 * Scene search item for one scene id and search area, created by SearchAreaItemFactory. When idle,
 * it removes its own key from the provider's searchScenesRequests through the factory's owner.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLSearchArea;

class SearchAreaDataItem extends SearchSceneRequest {
	final SearchAreaItemFactory factory;

	SearchAreaDataItem(SearchAreaItemFactory factory, String key,
			TLAApplication app, TLObjectBrief brief, String sceneId,
			TLSearchArea area) {
		super(key, app, brief, sceneId, area);

		this.factory = factory;
	}

	@Override
	protected void onIdle() {
		factory.owner.searchScenesRequests.remove(key);
	}	
}
