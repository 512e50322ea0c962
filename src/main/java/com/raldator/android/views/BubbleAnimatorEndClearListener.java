/*
 * Releases a bubble's animator reference once the animation this listener was attached to ends. If
 * a newer animator has replaced it on the bubble, the reference is left in place.
 */
package com.raldator.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class BubbleAnimatorEndClearListener extends AnimatorListenerAdapter {
    final ViewSceneComposer.ViewNubbinBubble bubble;
    final Animator animator;

    BubbleAnimatorEndClearListener(ViewSceneComposer.ViewNubbinBubble bubble, Animator animator) {
        this.bubble = bubble;
        this.animator = animator;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Identity check, so an animation started on the bubble in the meantime keeps its
        // reference.
        if (animator == bubble.animator) {
            bubble.animator = null;
        }
    }
}
