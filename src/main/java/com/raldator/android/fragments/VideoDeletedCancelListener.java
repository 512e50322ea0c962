/*
 * Dialog button handler that sends the user back through the activity's navigator, passing null
 * for all three goBack arguments.
 */
package com.raldator.android.fragments;

import android.content.DialogInterface;

import com.raldator.android.common.root.TLALogger;

class VideoDeletedCancelListener implements DialogInterface.OnClickListener {
    final WebVideoFragment fragment;

    VideoDeletedCancelListener(final WebVideoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        TLALogger.debug("FragmentWebVideo::reportVideoDeleted::cancel::onClick:");
        fragment.getAppActivity().getNavigator().goBack(null,null,null);
    }
}
