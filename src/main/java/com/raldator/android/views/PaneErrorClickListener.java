/*
 * Retry from the error pane calls reload(false), which refetches only the stages that did not
 * succeed.
 */
package com.raldator.android.views;

import android.view.View;

import com.raldator.android.common.root.TLALogger;

class PaneErrorClickListener implements View.OnClickListener {
    final HelperViewSceneViewer owner;

    PaneErrorClickListener(HelperViewSceneViewer owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        TLALogger.debug("HelperViewSceneViewer::attachView::PaneErrorBtn::onClick: [" + owner.instanceId + "] ");
        owner.reload(false);
    }
}
