/*
 * Click handler for the error pane button; it logs the click and asks FragmentArrangeChannel to
 * schedule its remote load again, passing false.
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.common.root.TLALogger;

class ArrangeChannelErrorClickListener implements View.OnClickListener {
    ArrangeChannelErrorClickListener(FragmentArrangeChannel aChannel) {
        channel = aChannel;
    }

    @Override
    public void onClick(View v) {
        TLALogger.debug("FragmentArrangeChannel::onViewCreated::PaneErrorBtn::onClick:");
        channel.scheduleRemoteLoad(false);
    }
    final FragmentArrangeChannel channel;
}
