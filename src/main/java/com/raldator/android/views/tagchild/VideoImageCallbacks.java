package com.raldator.android.views.tagchild;

import android.graphics.Bitmap;

import com.raldator.android.views.HelperViewLinkImage;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Sender;

/**
 * Loads thumbnails through the viewer and never handles a loaded bitmap itself.
 */
class VideoImageCallbacks implements HelperViewLinkImage.Loader {
  final TagVideoViewer owner;

  VideoImageCallbacks(TagVideoViewer owner) {
    this.owner = owner;
  }

  @Override
  public LoadResult load(final String key, Sender target) {
    return owner.fetchDetails(key, target);
  }

  @Override
  public boolean handleLoadedBitmap(Bitmap bitmap) {
    // Always false, so the helper always sets the bitmap on the view.
    return false;
  }
}
