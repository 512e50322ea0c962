/*
 * Finishes the drawer's single-child slide-out. It releases the drawer's reference to that
 * animator if it is still current, then resets the drawer, which empties the container and takes
 * the secondary view out of layout.
 */
package com.raldator.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class ShowAnimatorEndListener extends AnimatorListenerAdapter {

    final TitleDrawer drawer;
    final Animator animator;

    ShowAnimatorEndListener(final TitleDrawer drawer, final Animator animator)
    {
        super();
        this.drawer = drawer;
        this.animator = animator;
    }

    @Override
    public void onAnimationEnd(final Animator animation) {
        if (drawer.currentAnimator == animator) {
            drawer.currentAnimator = null;
        }
        drawer.resetDrawer();
    }
}
