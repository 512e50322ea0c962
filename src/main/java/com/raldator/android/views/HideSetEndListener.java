/*
 * Finishes the drawer's hide animation set while content is shown. It releases the drawer's
 * reference to the set, hides the container and takes the secondary view out of layout.
 */
package com.raldator.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.view.View;

class HideSetEndListener extends AnimatorListenerAdapter {

    final TitleDrawer drawer;
    final AnimatorSet animatorSet;

    HideSetEndListener(final TitleDrawer drawer, final AnimatorSet animatorSet)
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

        // Children are kept here because on that path the container was already emptied before the
        // animation began and only shows its snapshot background.
        if (drawer.container != null) {
            drawer.container.setVisibility(View.INVISIBLE);
        }

        if (drawer.secondaryView != null) {
            drawer.secondaryView.setVisibility(View.GONE);
        }
    }
}
