/*
 * Waits for the search summary's item list to get a real size after layout. It then marks the
 * summary ready, unregisters the summary's layout listener and builds the item views. Layout
 * passes that come before the fragment has a view, or while the list is still zero wide or high,
 * are ignored.
 */
package com.raldator.android.fragments;

import android.view.View;
import android.view.ViewTreeObserver;

import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;

class SearchSummaryLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final FragmentSearchSummary summary;

    SearchSummaryLayoutListener(FragmentSearchSummary summary) {
        this.summary = summary;
    }

    @Override
    public void onGlobalLayout() {
        // Once ready is set, any later pass does nothing, so the items are built at most once
        // through this path.
        if (!summary.ready) {
            View l = summary.getView();

            if (null != l) {
                View vp = summary.getItemList();
                int w = vp.getWidth();
                int h = vp.getHeight();

                TLALogger.debug("FragmentSearchSummary::mGlobalLayoutObserser::onGlobalLayout: vp.w=" + w + " vp.h=" + h);

                // viewport has a size now
                if ((w > 0) && (h > 0)) {
                    summary.ready = true;

                    ViewUtils.removeGlobalLayoutListenerCompat(l, summary.layoutListener);

                    summary.buildItemViews(true);
                }
            }
        }
    }
}
