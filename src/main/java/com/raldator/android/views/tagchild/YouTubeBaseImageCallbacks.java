/*
 * Adapts the image panel's loader interface to its YouTubeBase. Loads go through the owner's
 * fetchItem, and each loaded bitmap is offered to the owner's handleBitmap, whose boolean result
 * is returned to the panel unchanged.
 */
package com.raldator.android.views.tagchild;

import android.graphics.Bitmap;

import com.raldator.android.views.HelperViewLinkImage;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Sender;

class YouTubeBaseImageCallbacks implements HelperViewLinkImage.Loader {

    final YouTubeBase owner;

    YouTubeBaseImageCallbacks(YouTubeBase youTubeBase) {
        this.owner = youTubeBase;
    }

    @Override
    public LoadResult load(String roi, Sender onData) {
        return owner.fetchItem(roi, onData);
    }

    @Override
    public boolean handleLoadedBitmap(Bitmap bitmap) {
        // Handling is delegated to handleBitmap, which is false by default.
        return owner.handleBitmap(bitmap);
    }
}
