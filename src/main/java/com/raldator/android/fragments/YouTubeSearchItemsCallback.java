/*
 * Feeds YouTube search results into the fragment. Every response goes through setData. A final
 * call also clears the fragment's request and records the completion code. The loading and error
 * panes are refreshed when data was accepted or the request finished.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

/**
 * A data provider callback that updates the search results of {@link YouTubeSearchFragment}.
 *
 * @see YouTubeSearchFragment#scheduleGettingItems()
 */
class YouTubeSearchItemsCallback implements Sender {
    final YouTubeSearchFragment owner;

    YouTubeSearchItemsCallback(YouTubeSearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public void send(TLRequestCompletion completion, Response response) {
        boolean isData = owner.setData(response);

        if (completion != null) {
            TLALogger.debug("FragmentYouTubeSearch::scheduleGettingItems::onData: code=" + completion);

            owner.request = null;
            owner.completion = completion;
        }

        // Intermediate calls that brought no new data skip the pane refresh.
        if (isData || completion != null) {
            owner.updatePaneLoading();
            owner.updatePaneError();
        }
    }
}
