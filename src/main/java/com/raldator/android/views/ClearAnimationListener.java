/*
 * Ends the owning ProgressModalView's running animation state, but only if this animator is still
 * the one recorded as running. Otherwise a newer animation started in the meantime would lose its
 * reference.
 */
package com.raldator.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class ClearAnimationListener extends AnimatorListenerAdapter {

    final ProgressModalView owner;
    final Animator animator;

    ClearAnimationListener(ProgressModalView owner, Animator animator) {
        this.owner = owner;
        this.animator = animator;
    }

    @Override public void onAnimationEnd(Animator animator) {
        if (this.animator == owner.runningAnimator) {
            owner.runningAnimator = null;
        }
    }
}
