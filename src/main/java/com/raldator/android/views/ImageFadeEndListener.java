/*
 * Completes one HelperViewLinkImage cross-fade. It releases the owner's animator reference if it
 * still points to this set. It then gives each view whose target is hidden its final visibility,
 * since the fade only brought its alpha to zero.
 */
package com.raldator.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.view.View;

class ImageFadeEndListener extends AnimatorListenerAdapter {
	final HelperViewLinkImage owner;
	final AnimatorSet animatorSet;
	final View emptyView, loadedView, loadingView;
	final boolean emptyVisible, loadedVisible, loadingVisible;

	ImageFadeEndListener(HelperViewLinkImage owner, AnimatorSet animatorSet, boolean emptyVisible, View emptyView, boolean loadedVisible, View loadedView, boolean loadingVisible, View loadingView) {
		this.owner = owner;
		this.animatorSet = animatorSet;
		this.emptyVisible = emptyVisible;
		this.emptyView = emptyView;
		this.loadedVisible = loadedVisible;
		this.loadedView = loadedView;
		this.loadingVisible = loadingVisible;
		this.loadingView = loadingView;
	}

	/* (non-Javadoc)
	 * @see android.animation.AnimatorListenerAdapter#onAnimationEnd(android.animation.Animator)
	 */
	@Override
	public void onAnimationEnd(Animator animation) {
		// Comparing identity stops an older set that ends late from clearing a newer fade that is
		// still running.
		if (animatorSet == owner.animator)
			owner.animator = null;
		if (!emptyVisible)
			emptyView.setVisibility(View.GONE);
		// keepSpace is read when the fade ends, not when it starts, so a change made during the
		// fade applies here.
		if (!loadedVisible)
			loadedView.setVisibility(owner.keepSpace ? View.INVISIBLE : View.GONE);
		if (!loadingVisible)
			loadingView.setVisibility(View.GONE);
	}
}
