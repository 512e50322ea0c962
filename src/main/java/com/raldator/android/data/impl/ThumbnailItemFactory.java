/*
 * Factory a DataItemCache uses for scene thumbnails. It stores the provider, a brief, a second
 * brief whose uuid identifies the scene, the thumbnail size and the crop flag. Each key becomes a
 * ThumbnailDataItem with these values, and the factory passes itself so the item can clean up the
 * provider's requests when idle.
 */
package com.raldator.android.data.impl;

import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLThumbnailSize;
import com.raldator.common.root.TLDataItemImpl;

class ThumbnailItemFactory implements DataItemCache.DataItemFactory {
	final DataProviderImpl owner;
	final TLObjectBrief brief;
	final TLObjectBrief brief1;
	final TLThumbnailSize size;
	final boolean crop;
	
	ThumbnailItemFactory(DataProviderImpl owner, TLObjectBrief brief, TLObjectBrief brief1, TLThumbnailSize size,
			boolean crop) {
		this.owner = owner;
		this.brief = brief;
		this.brief1 = brief1;
		this.size = size;
		this.crop = crop;
	}

	@Override
	public TLDataItemImpl create(String key) {
		return createThumbnailItem(key);
	}

	public DataItemSceneThumbnail createThumbnailItem(String key) {
		return new ThumbnailDataItem(this, key, owner.app, brief, brief1.mUuid, size, crop);
	}
}
