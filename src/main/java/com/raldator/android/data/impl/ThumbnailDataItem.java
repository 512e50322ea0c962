/*
 * Scene thumbnail item for one scene uuid, size and crop flag, created by ThumbnailItemFactory.
 * When it goes idle, it removes its own key from the provider's thumbnailRequests through the
 * factory's owner.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLThumbnailSize;

class ThumbnailDataItem extends DataItemSceneThumbnail {
	final ThumbnailItemFactory factory;

	ThumbnailDataItem(ThumbnailItemFactory factory, String key, TLAApplication app,
			TLObjectBrief brief, String sceneUuid, TLThumbnailSize size, boolean crop) {
		super(key, app, brief, sceneUuid, size, crop);
		this.factory = factory;
	}

	@Override
	protected void onIdle() {
		factory.owner.thumbnailRequests.remove(key);
	}
}
