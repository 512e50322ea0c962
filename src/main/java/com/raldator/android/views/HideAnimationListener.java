/*
 * Finishes a hide animation. If this animator is still the owner's running one, the listener
 * clears that reference and sets the attached view to GONE. A stale animator that ends after a
 * newer animation has started changes nothing, so it cannot hide a view that was shown again.
 */
package com.raldator.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HideAnimationListener extends AnimatorListenerAdapter {

    final ProgressModalView owner;
    final Animator animator;

    HideAnimationListener(ProgressModalView owner, Animator animator) {
        this.owner = owner;
        this.animator = animator;
    }

    @Override public void onAnimationEnd(Animator animator) {
        if (this.animator == owner.runningAnimator) {
            owner.runningAnimator = null;
            if (owner.hasView()) {
                owner.view.setVisibility(View.GONE);
            }
        }
    }
}
