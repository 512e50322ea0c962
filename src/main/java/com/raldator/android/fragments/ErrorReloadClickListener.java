/*
 * Click handler that restarts a page load in FragmentWebView by clearing its page state, reloading
 * the web view and refreshing the options menu.
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.common.root.TLALogger;

/*package*/ class ErrorReloadClickListener implements View.OnClickListener {

    final FragmentWebView fragment;

    /*package*/ ErrorReloadClickListener(final FragmentWebView fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        TLALogger.debug("FragmentWebView::onViewCreated::PaneErrorBtn::onClick:");
        // Clearing state lets WebVideoViewClient.onPageFinished assign SUCCEEDED or FAILED again,
        // because it only sets a state that is neither.
        fragment.state = null;
        fragment.getWebView().reload();
        fragment.getAppActivity().supportInvalidateOptionsMenu();
    }
}
