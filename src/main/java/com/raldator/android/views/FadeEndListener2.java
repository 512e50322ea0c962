package com.raldator.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;

class FadeEndListener2 extends AnimatorListenerAdapter {
	final ViewElementHost owner;
	final AnimatorSet animatorSet;
	final boolean hideOnEnd;
	
	FadeEndListener2(ViewElementHost owner, AnimatorSet animatorSet, boolean hideOnEnd) {
		this.owner = owner;
		this.animatorSet = animatorSet;
		this.hideOnEnd = hideOnEnd;
	}

	/* (non-Javadoc)
	 * @see android.animation.AnimatorListenerAdapter#onAnimationEnd(android.animation.Animator)
	 */
	@Override
	public void onAnimationEnd(Animator animation) {
		// Only clear the owner's current animator if it is still this set; a newer fade may
		// already have replaced it.
		if (animatorSet == owner.currentAnimator)
			owner.currentAnimator = null;
		owner.renderState.update();
		// Hiding happens after the state update so the update cannot undo the hide.
		if (hideOnEnd)
			owner.renderState.setVisible(false);
	}

}
