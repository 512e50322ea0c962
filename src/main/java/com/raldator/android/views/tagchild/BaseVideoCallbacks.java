/*
 * Forwards both loader calls unchanged to the base, so TagChildVideoTLRemoteBase and its
 * subclasses decide how thumbnails are fetched and how loaded bitmaps are handled.
 */
package com.raldator.android.views.tagchild;

import android.graphics.Bitmap;

import com.raldator.android.views.HelperViewLinkImage;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Sender;

/**
 * Hands thumbnail loading and loaded bitmaps to the owning base.
 */
class BaseVideoCallbacks implements HelperViewLinkImage.Loader {
	final TagChildVideoTLRemoteBase base;

	BaseVideoCallbacks(TagChildVideoTLRemoteBase base) {
		this.base = base;
	}

	@Override
	public LoadResult load(String uri, Sender thenShow) {
		return this.base.fetchItem(uri, thenShow);
	}

	@Override
	public boolean handleLoadedBitmap(Bitmap bitmap) {
		// A false result leaves the bitmap for the helper to set, which is what the base returns
		// by default.
		return this.base.onThumbnailLoaded(bitmap);
	}
}
