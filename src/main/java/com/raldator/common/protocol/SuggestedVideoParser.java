/*
 * Parses one suggested video. isSatisfied starts a new TLSuggestVideo in the owner's shared video
 * field and fills its top-level fields. The "media" and "statistics" child nodes write into that
 * same object. isLeaf adds the video to the response list if it passes the context check, then
 * clears the field.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.JsonBinder;

/**
 * Main video object body
 */
class SuggestedVideoParser extends JsonBinder.Node {

    /**
     * The owner holds the video in progress and the request whose response list receives it.
     */
    final SuggestionsResponseHandler owner;

    SuggestedVideoParser(SuggestionsResponseHandler owner) {
        this.owner = owner;
    }

    //
    // Node
    //

    @Override
    public boolean isSatisfied() {
        // A fresh object per video, so the child parsers write into the current video and not a
        // previous one.
        owner.video = new TLSuggestVideo();
        
        owner.video.mUri = getObject().getString("url");
        owner.video.mSource = getObject().getString("sourceid");
        owner.video.mThumbnail = getObject().getString("icon");
        owner.video.mTitle = getObject().getString("title");
        owner.video.mAuthor = getObject().getString("author");
        
        return false;
    }

    @Override
    public boolean isLeaf() {
        // Checked at level 0 against the request's context; a rejected video is dropped.
        if (CommonUtils.acceptsAtLevel(owner.video, owner.suggestions.context, 0)) {
            ((TLApiRequestGetSuggestions.Response) owner.suggestions.response).mList.add(owner.video);
        }
        // Cleared so a finished video cannot be reused by the next one.
        owner.video = null;
        return false;
    }
}
