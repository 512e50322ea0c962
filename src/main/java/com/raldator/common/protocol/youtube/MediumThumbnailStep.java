/*
 * Stores the medium thumbnail's "url" on the video details, overwriting whatever the
 * default-thumbnail step put in the same field if it ran first.
 */
package com.raldator.common.protocol.youtube;

import com.raldator.common.root.JsonBinder;

class MediumThumbnailStep extends JsonBinder.Node {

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

  MediumThumbnailStep(VideoDetailsRequest o) {
    owner = o;
  }

}
