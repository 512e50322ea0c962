/*
 * Adapts a TagChildLinkBase to the HelperViewLinkImage loader interface. The image helper fetches
 * through the owner's fetchItem and hands each loaded bitmap to the owner's handleSetImage, whose
 * result is returned as is.
 */
package com.raldator.android.views.tagchild;

import android.graphics.Bitmap;

import com.raldator.android.views.HelperViewLinkImage;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Sender;

class LinkViewCallbacks implements HelperViewLinkImage.Loader {
	final TagChildLinkBase owner;

	LinkViewCallbacks(TagChildLinkBase owner) {
		this.owner = owner;
	}

	@Override
	public LoadResult load(String url, Sender callback) {
		return owner.fetchItem(url, callback);
	}

	@Override
	public boolean handleLoadedBitmap(Bitmap image) {
		return owner.handleSetImage(image);
	}
}
