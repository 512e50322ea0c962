/*
 * Relays the events of an alpha animator started by ViewAnimationHelper.animateAlpha to an
 * optional caller listener, skipping any call when that listener is null. When the animation ends
 * it also clears the helper's running animator, so a later cancelAnimation does not cancel an
 * animator that has already finished.
 */
package com.raldator.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class AlphaAnimatorListener extends AnimatorListenerAdapter
{
  final ViewAnimationHelper owner;
  final Animator.AnimatorListener listener;
  final Animator animator;

  AlphaAnimatorListener(ViewAnimationHelper owner, Animator.AnimatorListener listener, Animator animator)
  {
    this.owner = owner;
    this.listener = listener;
    this.animator = animator;
  }

  @Override
  public void onAnimationStart(Animator animation)
  {
    if (this.listener != null)
    {
      this.listener.onAnimationStart(animation);
    }
  }

  @Override
  public void onAnimationEnd(Animator animation)
  {
    // Only clear the owner's field if it still holds this animator. A newer animator stored by the
    // helper after this one was replaced must stay tracked so it can still be cancelled.
    if (this.owner.runningAnimator == this.animator)
    {
      this.owner.runningAnimator = null;
    }

    if (this.listener != null)
    {
      this.listener.onAnimationEnd(animation);
    }
  }

  @Override
  public void onAnimationCancel(Animator animation)
  {
    if (this.listener != null)
    {
      this.listener.onAnimationCancel(animation);
    }
  }

  @Override
  public void onAnimationRepeat(Animator animation)
  {
    if (this.listener != null)
    {
      this.listener.onAnimationRepeat(animation);
    }
  }
}
