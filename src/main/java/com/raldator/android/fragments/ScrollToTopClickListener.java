/*
 * Smoothly scrolls the Flickr search fragment's list view back to its top when tapped.
 */
package com.raldator.android.fragments;

import android.view.View;

class ScrollToTopClickListener implements View.OnClickListener {

    final FragmentFlickrPhotosSearch fragment;

    ScrollToTopClickListener(FragmentFlickrPhotosSearch fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        this.fragment.getListView().smoothScrollTo(0, 0);
    }
}
