/*
 * Reads the snippet's "title" and its "channelTitle", the latter as author, into the video
 * details. It relies on VideoUriStep having created the details object.
 */
package com.raldator.common.protocol.youtube;

import com.raldator.common.root.JsonBinder;

class TitleStep extends JsonBinder.Node {

  /**
   * Owner
   */
  final VideoDetailsRequest owner;

  /**
   * Read title and author
   */
  @Override
  public boolean isSatisfied() {
    owner.details.mTitle = getObject().getString("title");
    // author
    owner.details.mAuthor = getObject().getString("channelTitle");
    return false;
  }

  TitleStep(VideoDetailsRequest o) {
    owner = o;
  }

}
