/*
 * Finishes a bubble transition once its animator set ends, but only if that set is still the
 * bubble's current transition animator. It keeps only the last child and moves that child's
 * lifecycle to match the bubble's. It then redraws the bubble and reports the settled layout.
 */
package com.raldator.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;

class BubbleAnimationEndListener extends AnimatorListenerAdapter {
  final ViewBubble bubble;
  final AnimatorSet animatorSet;

  BubbleAnimationEndListener(ViewBubble bubble, AnimatorSet animatorSet) {
    this.bubble = bubble;
    this.animatorSet = animatorSet;
  }

  @Override
  public void onAnimationEnd(Animator animation) {
    // An ended set that is no longer the bubble's current animator leaves the bubble untouched.
    if (animatorSet != bubble.transitionAnimator) {
      return;
    }

    bubble.transitionAnimator = null;
    bubble.transition = null;

    int count = bubble.getChildCount();

    if (count > 1) {
      // Removes every child except the last. With three children, indices 0 and 1 are removed and
      // the former index 2 becomes index 0.
      bubble.removeViews(0, count - 1);
    }

    if (bubble.getChildCount() > 0) {
      ViewBubble.BubbleLayoutParams lp = bubble.getLayoutParamsAt(0);

      if (lp != null) {
        lp.lifecycle.moveToState(bubble.lifecycle.isActivated()
          ? HelperViewController.State.ACTIVATED
          : HelperViewController.State.CREATED);
      }
    }

    bubble.invalidate();

    bubble.onLayoutSettled();
  }
}
