package com.raldator.android.views.tagchild;

import android.graphics.Bitmap;

import com.raldator.android.views.HelperViewLinkImage;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Sender;

/**
 * Loads thumbnails for generic links through the owner. handleLoadedBitmap always returns false, so
 * the helper sets every loaded bitmap on the view.
 */
class GenericImageProvider implements HelperViewLinkImage.Loader {
    final TagChildLinkViewer2 owner;

    GenericImageProvider(TagChildLinkViewer2 owner) {
        this.owner = owner;
    }

    @Override
    public LoadResult load(String key, Sender sender) {
        return owner.fetchItem(key, sender);
    }

    @Override
    public boolean handleLoadedBitmap(Bitmap bitmap) {
        return false;
    }
}
