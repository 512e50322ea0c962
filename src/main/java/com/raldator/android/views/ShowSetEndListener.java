/*
 * Finishes the set that slides the container and the secondary view down. It releases the drawer's
 * reference to that set if it is still current, then resets the drawer, which empties the
 * container, removes its background and hides the secondary view.
 */
package com.raldator.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;

class ShowSetEndListener extends AnimatorListenerAdapter {

    final TitleDrawer drawer;
    final AnimatorSet animatorSet;

    ShowSetEndListener(final TitleDrawer drawer, final AnimatorSet animatorSet)
    {
        super();
        this.drawer = drawer;
        this.animatorSet = animatorSet;
    }

    @Override
    public void onAnimationEnd(final Animator animator) {
        if (drawer.currentAnimator == animatorSet) {
            drawer.currentAnimator = null;
        }
        drawer.resetDrawer();
    }
}
