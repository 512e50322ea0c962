/*
 * Dispatches link taps from the search text view, acting only while the fragment is activated; the
 * activation check runs first, so no link key acts at other times.
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.TLActivityBase;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.views.ViewEditText;

/**
 * Handles taps on links embedded in the search text view; only the "flickr" and "raldator" link
 * keys act, anything else is logged and ignored.
 */
class FlickrSearchUriClickListener implements ViewEditText.OnUrlClickListener {

    final FragmentFlickrPhotosSearch fragment;

    FlickrSearchUriClickListener(FragmentFlickrPhotosSearch fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onUrlClick(View view, String uri) {
        TLALogger.debug("FragmentFlickrPhotosSearch::mOnTextUriClickListener::onClick: uri[" + uri + "]");
        if (!this.fragment.isActivated()) {
            TLALogger.debug("FragmentFlickrPhotosSearch::mOnTextUriClickListener::onClick: not activated");
        }
        else if ("flickr".equals(uri)) {
            // The search view can be absent, in which case the tap is only logged.
            if (this.fragment.searchView == null) {
                TLALogger.debug("FragmentFlickrPhotosSearch::mOnTextUriClickListener::onClick: [flickr] no search view");
            }
            else {
                // Un-iconifying expands the SearchView into its editable query field.
                this.fragment.searchView.setIconified(false);
            }
        }
        else if ("raldator".equals(uri)) {
            // The host activity must be a TLActivityBase; the current query is passed on, and the
            // returned show type is only logged.
            TLActivityBase.ShowType show = ((TLActivityBase) this.fragment.getAppActivity()).goSearchFragment(this.fragment.query);
            TLALogger.debug("FragmentFlickrPhotosSearch::mOnTextUriClickListener::onClick: q[" + this.fragment.query + "] show=" + show);
        }
        else {
            TLALogger.debug("FragmentFlickrPhotosSearch::mOnTextUriClickListener::onClick: unsupported uri[" + uri + "]");
        }
    }
}
