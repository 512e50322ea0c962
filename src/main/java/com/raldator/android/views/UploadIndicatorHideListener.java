/*
 * When an upload indicator animation ends, releases the item's indicator animator reference if it
 * still matches. If the item no longer wants the indicator shown, it also removes the indicator
 * view from layout.
 */
package com.raldator.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class UploadIndicatorHideListener extends AnimatorListenerAdapter {
    final ViewSceneItem item;
    final Animator animator;

    UploadIndicatorHideListener(ViewSceneItem item, Animator animator) {
        this.item = item;
        this.animator = animator;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Identity check: a newer indicator animator is left in place.
        if (item.indicatorAnimator == animator) {
            item.indicatorAnimator = null;
        }

        // After the indicator hides, clear its visibility.
        if (!item.indicatorShown) {
            // Obtain the upload indicator view.
            View indicator = item.getViewUploadIndicator();
            // The view may be absent, in which case nothing changes.
            if (indicator != null) {
                indicator.setVisibility(View.GONE);
            }
        }
    }
}
