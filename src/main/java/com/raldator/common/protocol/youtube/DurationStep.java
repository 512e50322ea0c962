/*
 * Converts the ISO 8601 "duration" of contentDetails into milliseconds on the video details, e.g.
 * PT8M51S becomes 531000; a value that can't be parsed gives 0.
 */
package com.raldator.common.protocol.youtube;

import com.raldator.common.root.JsonBinder;

class DurationStep extends JsonBinder.Node {

  /**
   * Owner
   */
  final VideoDetailsRequest owner;

  /**
   * Read duration
   */
  @Override
  public boolean isSatisfied() {
    // PT8M51S
    owner.details.mDuration = VideoDetailsRequest.parseDuration(getObject().getString("duration"));
    return false;
  }

  DurationStep(VideoDetailsRequest o) {
    owner = o;
  }

}
