/*
 * Receives the tag view lookup result for the owner viewer and stores it. It then clears the
 * pending request, starts the Open Graph fallback, which only fetches while no tag view is set,
 * and refreshes image loading, visibility and activation.
 */
package com.raldator.android.views.tagchild;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class TagViewCallback implements Sender {
    final TagChildLinkViewer2 owner;

    TagViewCallback(TagChildLinkViewer2 owner) {
        this.owner = owner;
    }

    @Override
    public void send(TLRequestCompletion what, Response detail) {
        if (what != null) {
            owner.setTagViewData(detail);
            // Must be null before scheduleGettingOpenGraphData, which skips fetching while a
            // request is pending.
            owner.tagViewRequest = null;
            if (what != TLRequestCompletion.SUCCESS) {
                TLALogger.debug("TagChildLinkViewerV2::scheduleGettingTagView::onData: code=" + what);
            }
            owner.scheduleGettingOpenGraphData();
            owner.scheduleGettingImage();
            owner.updateViewVisibility();
            owner.tryActivateContent();
        }
    }
}
