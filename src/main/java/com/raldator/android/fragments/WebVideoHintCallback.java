package com.raldator.android.fragments;

import com.raldator.android.app.BaseFragment;
import com.raldator.android.hints.Hint;
import com.raldator.android.hints.HintHelper;

class WebVideoHintCallback extends BaseFragment.FragmentHintHost {

    final WebVideoFragment fragment;

    /*package*/ WebVideoHintCallback(final WebVideoFragment fragment) {
        // FragmentHintHost is an inner class, so the fragment is its enclosing instance
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public boolean canShowHint() {
        // A hint is offered only once the video object is known, no touch update is pending, and
        // neither a dialog nor the progress indicator covers the view.
        return super.canShowHint()
                && fragment.params != null
                && fragment.params.object != null
                && !fragment.viewerHelper.stopSettingTouchData()
                && !fragment.hasDialog()
                && !fragment.getRootLayout().getProgress().isRunning();
    }

    @Override
    public void onHintFinished(final Hint hint, final boolean attached) {
        super.onHintFinished(hint, attached);
    }

    /**
     * Deliberately a no-op, so this host never displays a hint itself even when canShowHint allows
     * it.
     */
    @Override
    public void showHint(final HintHelper.HintViewProvider_Interface provider) {
    }
}
