/*
 * Finishes the set that slides a hidden container down with a newly added view. It releases the
 * drawer's reference to the set and keeps only the container's last child.
 */
package com.raldator.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;

class ShowSetTrimListener extends AnimatorListenerAdapter {

    final TitleDrawer drawer;
    final AnimatorSet animatorSet;

    ShowSetTrimListener(final TitleDrawer drawer, final AnimatorSet animatorSet)
    {
        super();
        this.drawer = drawer;
        this.animatorSet = animatorSet;
    }

    @Override
    public void onAnimationEnd(final Animator animation) {

        if (drawer.currentAnimator == animatorSet) {
            drawer.currentAnimator = null;
        }

        if (drawer.container != null) {
            final int childCount = drawer.container.getChildCount();

            if (childCount > 1) {
                // The newest view is the last child, so it is the one kept; with one child or
                // none, nothing is removed.
                drawer.container.removeViews(0, childCount - 1);
            }
        }
    }
}
