/*
 * When the animation this listener was created with ends, clears the nubbin state's current
 * animator. It does so only if that field still points at the same animator.
 */
package com.raldator.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class ViewSceneComposerAnimEndListener extends AnimatorListenerAdapter {
    final ViewSceneComposer.Nubbin state;
    final Animator animator;

    ViewSceneComposerAnimEndListener(ViewSceneComposer.Nubbin state, Animator animator) {
        this.state = state;
        this.animator = animator;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Reference comparison, so an animator started later on the same state is not cleared.
        if (animator == state.currentAnimator) {
            state.currentAnimator = null;
        }
    }
}
