/*
 * Posted 500 ms after onActivate; calls onActivated only if the fragment is still activated when
 * it runs.
 */
package com.raldator.android.app;

class DeferredActivateRunnable implements Runnable {
	DeferredActivateRunnable(BaseFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		if (fragment.isActivated()) {
            fragment.onActivated();
        }
	}

	final BaseFragment fragment;
}
