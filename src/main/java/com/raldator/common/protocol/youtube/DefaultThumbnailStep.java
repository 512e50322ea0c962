/*
 * Copies the default thumbnail's "url" into the video details; the medium step writes the same
 * field, so whichever runs later wins.
 */
package com.raldator.common.protocol.youtube;

import com.raldator.common.root.JsonBinder;

class DefaultThumbnailStep extends JsonBinder.Node {

  /**
   * Owner
   */
  final VideoDetailsRequest owner;

  /**
   * Read thumbnail url
   */
  @Override
  public boolean isSatisfied() {
    owner.details.mThumbnail = getObject().getString("url");
    return false;
  }

  DefaultThumbnailStep(VideoDetailsRequest o) {
    owner = o;
  }

}
