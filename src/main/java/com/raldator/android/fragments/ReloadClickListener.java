/*
 * Click handler that logs the click and then asks the WebVideoFragment's viewer helper to reload.
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.common.root.TLALogger;

class ReloadClickListener implements View.OnClickListener {
    final WebVideoFragment fragment;

    ReloadClickListener(final WebVideoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        TLALogger.debug("FragmentWebVideo::mOnReload::onClick:");
        fragment.viewerHelper.reload();
    }
}
