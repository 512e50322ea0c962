/*
 * Completes a fragment transition when run. Unless the activity is finishing, it tells the state
 * controller the transition was performed, activates the target if it is still the navigator's
 * current fragment, and reports the target as shown unless its view is still animating.
 */
package com.raldator.android.app;

import com.raldator.android.common.root.TLALogger;

class TransitionPerformRunnable implements Runnable {
	TransitionPerformRunnable(FragmentNavigator.TransitionBuilder transitionBuilder) {
		this.transitionBuilder = transitionBuilder;
	}

	@Override
	public void run() {
		if (transitionBuilder.navigator.activity.isFinishing()) {
			TLALogger.debug("FragmentNavigator::TransitionBuilder::perform::run: " + transitionBuilder.describe() + " - finishing");
			return;
		}

		transitionBuilder.navigator.stateController.onTransitionPerformed();

		// If the current fragment changed after the transition was built, the target is not
		// activated; the previous fragment's class, if any, is passed as the prior class.
		if (transitionBuilder.targetFragment == transitionBuilder.navigator.getCurrentFragment()) {
			transitionBuilder.navigator.activateFragment(transitionBuilder.targetFragment, transitionBuilder.argument, transitionBuilder.currentFragment != null ? transitionBuilder.currentFragment.getClass() : null);
		}

		// While the target animates this is skipped; ViewAnimationListener clears the flag and
		// calls the navigator's onPostResume when the animation ends.
		if (!transitionBuilder.targetFragment.isAnimating()) {
			transitionBuilder.navigator.notifyFragmentShown(transitionBuilder.targetFragment);
		}
	}

	final FragmentNavigator.TransitionBuilder transitionBuilder;
}
