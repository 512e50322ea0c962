package com.raldator.android.views;

import android.view.View;

import com.raldator.android.common.root.TLALogger;

/**
 * Retry button of the error pane; it reloads the page through reload, which does nothing until a
 * load has begun.
 */
class PaneErrorClickListener3 implements View.OnClickListener {

    final VideoWebViewer owner;

    PaneErrorClickListener3(VideoWebViewer owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        TLALogger.debug("HelperViewWebVideo::attachView::PaneErrorBtn::onClick: [" + owner.instanceId + "] ");
        owner.reload();
    }
}
