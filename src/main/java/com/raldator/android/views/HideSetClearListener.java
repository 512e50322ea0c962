/*
 * Finishes the drawer's hide animation set when content is not shown. It releases the drawer's
 * reference to the set, then empties and hides the container and takes the secondary view out of
 * layout.
 */
package com.raldator.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.view.View;

class HideSetClearListener extends AnimatorListenerAdapter {

    final TitleDrawer drawer;
    final AnimatorSet animatorSet;

    HideSetClearListener(final TitleDrawer drawer, final AnimatorSet animatorSet)
    {
        super();
        this.drawer = drawer;
        this.animatorSet = animatorSet;
    }

    @Override
    public void onAnimationEnd(final Animator animation) {

        // Only the set this listener was built for is cleared, so a newer animation stays
        // referenced.
        if (drawer.currentAnimator == animatorSet) {
            drawer.currentAnimator = null;
        }

        if (drawer.container != null) {
            // The children are removed as well as hidden, which leaves the container empty for the
            // next view that hideView adds.
            drawer.container.removeAllViews();
            drawer.container.setVisibility(View.INVISIBLE);
        }

        if (drawer.secondaryView != null) {
            drawer.secondaryView.setVisibility(View.GONE);
        }
    }
}
