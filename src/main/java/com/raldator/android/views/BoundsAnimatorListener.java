/*
 * Relays the events of the position and size animator built by ViewAnimationHelper.animateToBounds
 * to an optional caller listener, calling it only when it is not null. On end it drops the
 * helper's reference to this animator so the helper no longer reports or cancels it.
 */
package com.raldator.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class BoundsAnimatorListener extends AnimatorListenerAdapter
{
  final ViewAnimationHelper owner;
  final Animator.AnimatorListener listener;
  final Animator animator;

  BoundsAnimatorListener(ViewAnimationHelper owner, Animator.AnimatorListener listener, Animator animator)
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
    // The identity check keeps a newer bounds or alpha animator that the helper started later from
    // being forgotten when this older one ends.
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
