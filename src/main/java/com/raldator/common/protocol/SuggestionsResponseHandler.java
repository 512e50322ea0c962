/*
 * Execution step for a suggestions request. It builds a parser tree: a root item node for each
 * video, with "media" and "statistics" children. All three nodes share this handler's video field,
 * which holds the video currently being parsed.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder;

/**
 * Step handling a server response.
 */
class SuggestionsResponseHandler implements ApiRequest.ExecutionStep {
    
    final TLApiRequestGetSuggestions suggestions;
    /**
     * Mutable state shared by the three parsers; it is null outside a video.
     */
    TLSuggestVideo video;

    //
    // Construction
    //

    SuggestionsResponseHandler(TLApiRequestGetSuggestions suggestions) {
        this.suggestions = suggestions;
    }

    //
    // ExecutionStep
    //

    @Override
    public void execute(ApiRequest.ApiRequestExecution execution) {
        JsonBinder.Node suggestedVideoParser = new SuggestedVideoParser(this);
        execution.addResultItem(suggestedVideoParser);
        // The children fill in duration, aspect ratio and view count on the current video.
        suggestedVideoParser.addObjectChild("media", new VideoTimingParser(this));
        suggestedVideoParser.addObjectChild("statistics", new ViewCountParser(this));
    }
}
