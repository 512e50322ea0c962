/*
 * Refresh button handler: it releases the user nubbins held by the app's data provider, then calls
 * refreshAll(false), so the owner reloads only after that release.
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.common.root.TLALogger;

class RefreshClickListener2 implements View.OnClickListener {
    final FragmentUserNubbins owner;

    RefreshClickListener2(FragmentUserNubbins owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        TLALogger.debug("FragmentUserNubbins::FragmentUserNubbins::refresh::onClick: ");
        owner.getApp().getDataProvider().releaseUserNubbins();
        owner.refreshAll(false);
    }
}
