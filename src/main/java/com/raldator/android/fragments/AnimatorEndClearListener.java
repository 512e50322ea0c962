/*
 * Clears the controller's fadeAnimator when the animator this listener was created for ends, but
 * only if the field still holds that same animator, so a newer fade started in the meantime is
 * left in place.
 */
package com.raldator.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class AnimatorEndClearListener extends AnimatorListenerAdapter {
	final DialogViewerImage.ImageViewerController owner;
	final Animator animator;
	
	AnimatorEndClearListener(DialogViewerImage.ImageViewerController owner, Animator animator){
		this.owner = owner;
		this.animator = animator;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		if (owner.fadeAnimator == animator){
			owner.fadeAnimator = null;
		}
	}
}
