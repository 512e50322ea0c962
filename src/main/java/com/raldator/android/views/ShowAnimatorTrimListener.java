/*
 * Finishes a view slide-in over a container that was already visible. It releases the drawer's
 * animation reference and removes every container child except the last one.
 */
package com.raldator.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class ShowAnimatorTrimListener extends AnimatorListenerAdapter {

    final TitleDrawer drawer;
    final Animator animator;

    ShowAnimatorTrimListener(final TitleDrawer drawer, final Animator animator)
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

        if (drawer.container != null) {
            final int childCount = drawer.container.getChildCount();

            if (childCount > 1) {
                // Example: children [A, B], with B just added, give removeViews(0, 1), which
                // leaves only B.
                drawer.container.removeViews(0, childCount - 1);
            }
        }
    }
}
