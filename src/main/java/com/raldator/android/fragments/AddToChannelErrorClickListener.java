/*
 * Click handler for the FragmentAddToChannel error pane button: it clears every callback and
 * message queued on the owner's action handler (a null token matches all of them), then calls
 * resetState(true) on the owner.
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.common.root.TLALogger;

class AddToChannelErrorClickListener implements View.OnClickListener {
    final FragmentAddToChannel owner;

    AddToChannelErrorClickListener(FragmentAddToChannel owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        TLALogger.debug("FragmentAddToChannel::onViewCreated::PaneErrorBtn::onClick:");

        owner.actionHandler.removeCallbacksAndMessages(null);
        owner.resetState(true);
    }
}
