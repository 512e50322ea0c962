package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.R;
import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

/**
 * An image loading data provider callback for an item view of
 * {@link YouTubeSearchFragment.SearchResultAdapter}.
 *
 * It binds the loaded image to the item view and tags the view with the completion code.
 */
class YouTubeSearchItemImageCallback implements Sender {
    final YouTubeSearchFragment.SearchResultAdapter adapter;
    final View itemView;

    YouTubeSearchItemImageCallback(YouTubeSearchFragment.SearchResultAdapter adapter, View itemView) {
        this.adapter = adapter;
        this.itemView = itemView;
    }

    @Override
    public void send(TLRequestCompletion completion, Response response) {

        // The image is bound on every call, so partial and final responses both update the view.
        YouTubeSearchFragment.bindItemImage(itemView, response);

        if (completion != null) {
            TLALogger.debug("FragmentYouTubeSearch::Adapter::scheduleViewLoading::onData: code=" + completion);
            // The completion tag lets the adapter tell later that this view's image request has
            // finished and with what result.
            itemView.setTag(R.id.youtube_search_item_image, completion);
        }
    }
}
