/*
 * Click handler for the FragmentUserNubbins error pane button: it logs the click, then asks the
 * owner to reload its list and views through refreshAll(false).
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.common.root.TLALogger;

class ErrorButtonClickListener implements View.OnClickListener {
    final FragmentUserNubbins owner;

    ErrorButtonClickListener(FragmentUserNubbins owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        TLALogger.debug("FragmentUserNubbins::onViewCreated::PaneErrorBtn::onClick:");

        owner.refreshAll(false);
    }
}
