/*
 * Receives the Open Graph lookup result for the owner viewer and turns it into a tag view. It then
 * clears the pending request and refreshes image loading, progress and error visibility, and
 * content activation, in that order.
 */
package com.raldator.android.views.tagchild;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class OpenGraphCallback implements Sender {
    final TagChildLinkViewer2 owner;

    OpenGraphCallback(TagChildLinkViewer2 owner) {
        this.owner = owner;
    }

    @Override
    public void send(TLRequestCompletion what, Response detail) {
        if (what != null) {
            owner.setOpenGraphData(detail);
            // Cleared before updateViewVisibility so the finished request no longer keeps the
            // progress view shown.
            owner.tagViewRequest = null;
            if (what != TLRequestCompletion.SUCCESS) {
                TLALogger.debug("TagChildLinkViewerV2::scheduleGettingOpenGraphData::onData: code=" + what);
            }
            owner.scheduleGettingImage();
            owner.updateViewVisibility();
            owner.tryActivateContent();
        }
    }
}
