/*
 * Decides when a hint may appear on the search summary screen. Besides the base host's checks, it
 * requires visible items, no loading, no item animation and no open dialog. Finishing a hint needs
 * no action.
 */
package com.raldator.android.fragments;

import com.raldator.android.app.BaseFragment;
import com.raldator.android.hints.Hint;
import com.raldator.android.hints.HintHelper;
import com.raldator.common.root.CommonUtils;

class SearchSummaryHintListener extends BaseFragment.FragmentHintHost {
    final FragmentSearchSummary summary;

    SearchSummaryHintListener(FragmentSearchSummary summary) {
        // FragmentHintHost is an inner class of BaseFragment, so the summary fragment has to be
        // given as its enclosing instance.
        summary.super();

        this.summary = summary;
    }

    @Override
    public boolean canShowHint() {
        return super.canShowHint()
            && !CommonUtils.isEmpty(summary.visibleItems)

            && !summary.isLoading()

            // defer until animation finished
            && !summary.isItemAnimating()

            && !summary.hasDialog()
        ;
    }

    @Override
    public void onHintFinished(Hint hint, boolean immediateFire) {
        /* nothing */
    }

    @Override
    public void showHint(HintHelper.HintViewProvider_Interface hostView) {
        // Cancels with no view, so this listener supplies no view for the hint.
        hostView.prepareCancel(null);
    }
}
