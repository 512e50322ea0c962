/*
 * Creates a fresh details object for an item, replacing any earlier one. Its URL is set from the
 * requested video id, not from the item.
 */
package com.raldator.common.protocol.youtube;

import com.raldator.common.protocol.TLSuggestVideo;
import com.raldator.common.root.JsonBinder;

class VideoUriStep extends JsonBinder.Node {

  /**
   * Owner
   */
  final VideoDetailsRequest owner;

  /**
   * Create the video details for an item
   */
  @Override
  public boolean isSatisfied() {

    owner.details = new TLSuggestVideo();

    owner.details.mUri = "https://www.youtube.com/watch?v=" + owner.videoId;
    return false;
  }

  @Override
  public boolean isLeaf() {
    return true;
  }

  VideoUriStep(VideoDetailsRequest o) {
    owner = o;
  }

}
