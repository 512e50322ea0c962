/*
 * Finishes a footer animation on FragmentSlideShow. When it ends, footerAnimator is cleared only
 * if it still holds this listener's animator, so a newer animation is kept. For a hide animation
 * the view is then set to GONE so it stops taking layout space.
 */
package com.raldator.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class SlideShowAnimatorListener extends AnimatorListenerAdapter {
	final FragmentSlideShow slideShow;
	final Animator animator;
	final boolean visible;
	final View view;

	SlideShowAnimatorListener(FragmentSlideShow slideShow, Animator animator, boolean visible, View view) {
		this.slideShow = slideShow;
		this.animator = animator;
		this.visible = visible;
		this.view = view;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		if (slideShow.footerAnimator == animator) {
			slideShow.footerAnimator = null;
		}
		if (!visible) {
			view.setVisibility(View.GONE);
		}
	}
}
