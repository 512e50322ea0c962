/*
 * Finishes a NubbinElement fade. It releases the owner's current animator only if that still
 * refers to this set. It then drops the previous render image and, when asked, hides the element.
 */
package com.raldator.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;

class FadeEndListener2 extends AnimatorListenerAdapter {
	final NubbinElement owner;
	final AnimatorSet animatorSet;
	final boolean hideOnEnd;
	
	FadeEndListener2(NubbinElement owner, AnimatorSet animatorSet, boolean hideOnEnd) {
		this.owner = owner;
		this.animatorSet = animatorSet;
		this.hideOnEnd = hideOnEnd;
	}

	/* (non-Javadoc)
	 * @see android.animation.AnimatorListenerAdapter#onAnimationEnd(android.animation.Animator)
	 */
	@Override
	public void onAnimationEnd(Animator animation) {
		// The identity check keeps a newer animation, started before this one ended, from being
		// cleared from the owner.
		if (animatorSet == owner.currentAnimator)
			owner.currentAnimator = null;
		owner.renderState.clearPrevious();
		// Hiding happens after the previous image is dropped.
		if (hideOnEnd)
			owner.renderState.setVisible(false);
	}

}
