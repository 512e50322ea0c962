/*
 * Handles the refresh button by releasing the data provider's cached Flickr search and then asking
 * the search fragment to request its items again.
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.common.root.TLALogger;

class FlickrRefreshClickListener implements View.OnClickListener {

    final FragmentFlickrPhotosSearch fragment;

    FlickrRefreshClickListener(FragmentFlickrPhotosSearch fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        TLALogger.debug("FragmentFlickrPhotosSearch::FragmentFlickrPhotosSearch::refresh::onClick: ");
        this.fragment.getApp().getDataProvider().releaseFlickrSearch();
        this.fragment.requestItems(false);
    }
}
