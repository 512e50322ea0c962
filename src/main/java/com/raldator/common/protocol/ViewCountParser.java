/*
 * Reads a suggested video's "statistics" object into the video held by the shared handler.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder;

/**
 * Statistics part of a suggested video.
 */
class ViewCountParser extends JsonBinder.Node {

    final SuggestionsResponseHandler owner;

    ViewCountParser(SuggestionsResponseHandler owner) {
        this.owner = owner;
    }

    //
    // Node
    //

    @Override
    public boolean isSatisfied() {
        // Requires owner.video to have been set by SuggestedVideoParser.
        owner.video.mViewCount = getObject().getLong("viewCount");
        return false;
    }
}
