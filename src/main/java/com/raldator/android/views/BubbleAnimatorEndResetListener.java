/*
 * Releases a bubble's animator reference when the animation this listener belongs to ends, but
 * only while the bubble still points at that same animator.
 */
package com.raldator.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class BubbleAnimatorEndResetListener extends AnimatorListenerAdapter {
    final ViewSceneComposer.ViewNubbinBubble bubble;
    final Animator animator;

    BubbleAnimatorEndResetListener(ViewSceneComposer.ViewNubbinBubble bubble, Animator animator) {
        this.bubble = bubble;
        this.animator = animator;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Compares by reference, so a later animator assigned to the bubble survives this
        // callback.
        if (animator == bubble.animator) {
            bubble.animator = null;
        }
    }
}
