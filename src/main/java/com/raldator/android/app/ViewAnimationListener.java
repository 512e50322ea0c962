/*
 * Watches a fragment view's enter animation. At its end it clears the animating flag, lets the
 * task controller update its progress bar, and calls the navigator's onPostResume if the fragment
 * is still added and not being removed.
 */
package com.raldator.android.app;

import android.view.animation.Animation;

import com.raldator.android.common.root.TLALogger;

class ViewAnimationListener implements Animation.AnimationListener {
	ViewAnimationListener(BaseFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		TLALogger.debug("FragmentBase::[" + getClass().getName() + "]::onViewCreated::onAnimationEnd: ");
		fragment.animating = false;
		fragment.taskController.updateProgressBarVisibility();
		// A detached or removing fragment is skipped because the navigator is reached through the
		// fragment's activity.
		if (fragment.isAdded() && !fragment.isRemoving())
			fragment.getAppActivity().getNavigator().onPostResume();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	final BaseFragment fragment;
}
