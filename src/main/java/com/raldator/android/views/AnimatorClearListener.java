/*
 * Finishes a single-view slide-in of the title drawer by dropping the drawer's reference to that
 * animator, and does nothing else.
 */
package com.raldator.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class AnimatorClearListener extends AnimatorListenerAdapter {

    final TitleDrawer drawer;
    final Animator animator;

    AnimatorClearListener(final TitleDrawer drawer, final Animator animator)
    {
        super();
        this.drawer = drawer;
        this.animator = animator;
    }

    @Override
    public void onAnimationEnd(final Animator animation) {

        // The identity check keeps a late end callback from clearing a newer animation.
        if (drawer.currentAnimator == animator) {
            drawer.currentAnimator = null;
        }
    }
}
