/*
 * Logs a click on the error button and asks the nubbins helper to schedule fetching its items
 * again; the clicked view is ignored.
 */
package com.raldator.android.views;

import android.view.View;

import com.raldator.android.common.root.TLALogger;

class NubbinsErrorClickListener implements View.OnClickListener {
    final HelperViewUserNubbins nubbins;

    NubbinsErrorClickListener(final HelperViewUserNubbins nubbins) {
        this.nubbins = nubbins;
    }

    @Override
    public void onClick(View v) {
        TLALogger.debug("HelperViewUserNubbins::attachView::PaneErrorBtn::onClick:");
        nubbins.scheduleGettingItems(false, false);
    }
}
