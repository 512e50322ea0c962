/*
 * Reads a suggested video's "media" object into the video held by the shared handler.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder;

/**
 * Media part of a suggested video.
 */
class VideoTimingParser extends JsonBinder.Node {

    final SuggestionsResponseHandler owner;

    VideoTimingParser(SuggestionsResponseHandler owner) {
        this.owner = owner;
    }

    //
    // Node
    //

    @Override
    public boolean isSatisfied() {
        // Requires owner.video to have been set by SuggestedVideoParser; the value is scaled by
        // 1000 in long arithmetic, e.g. 90 becomes 90000.
        owner.video.mDuration = getObject().getInt("duration") * 1000L;
        owner.video.mAspectRatio = (float) getObject().getDouble("aspectRatio");
        return false;
    }
}
