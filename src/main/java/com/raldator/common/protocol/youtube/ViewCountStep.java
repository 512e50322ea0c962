/*
 * Stores the statistics "viewCount" as a long on the video details created by VideoUriStep.
 */
package com.raldator.common.protocol.youtube;

import com.raldator.common.root.JsonBinder;

class ViewCountStep extends JsonBinder.Node {

  /**
   * Owner
   */
  final VideoDetailsRequest owner;

  /**
   * Read view count
   */
  @Override
  public boolean isSatisfied() {
    owner.details.mViewCount = getObject().getLong("viewCount");
    return false;
  }

  ViewCountStep(VideoDetailsRequest o) {
    owner = o;
  }

}
