/*
 * Animation-end listener for a WebVideoFragment footer animation. It drops the fragment's
 * footerAnimator reference if that reference still points to this animation, and it sets the view
 * to GONE when hidden is false.
 */
package com.raldator.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HideAnimatorListener extends AnimatorListenerAdapter {
    final WebVideoFragment fragment;
    final Animator animation;
    final boolean hidden;
    final View view;

    HideAnimatorListener(final WebVideoFragment fragment, final Animator animation, final boolean hidden, final View view) {
        this.fragment = fragment;
        this.animation = animation;
        this.hidden = hidden;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(final Animator animation) {
        // The check is by identity, so an animator started after this one stays in place.
        if(fragment.footerAnimator == this.animation) {
            fragment.footerAnimator = null;
        }
        if(!hidden) {
            view.setVisibility(View.GONE);
        }
    }
}
