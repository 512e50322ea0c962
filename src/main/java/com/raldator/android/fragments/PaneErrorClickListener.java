/*
 * Retries after an error by asking the Flickr search fragment to request items again; unlike
 * refresh, it does not release the cached Flickr search first.
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.common.root.TLALogger;

class PaneErrorClickListener implements View.OnClickListener {

    final FragmentFlickrPhotosSearch fragment;

    PaneErrorClickListener(FragmentFlickrPhotosSearch fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        TLALogger.debug("FragmentFlickrPhotosSearch::onViewCreated::PaneErrorBtn::onClick:");
        this.fragment.requestItems(false);
    }
}
