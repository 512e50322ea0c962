/*
 * Self-rescheduling task that reports progress over 3072 units in steps of 16, reposting itself on
 * the fragment's handler with a delay that depends on the band reached.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;

class TestProgressTest2Runnable implements Runnable {
	
	final FragmentTestProgress progressFragment;
	
	private long progressStep;
	
	TestProgressTest2Runnable(
			FragmentTestProgress progressFragment) {
		this.progressFragment = progressFragment;
	}
	
	public void run() {
		progressFragment.applyProgress(progressStep / 3072f);
		
		boolean repeat = false;
		long next = 0;
		
		if (progressStep >= 3072) {
			TLALogger.debug("FragmentTestProgress::doTest2: completed");
		} else {
			repeat = true;
			progressStep = Math.min(progressStep + 16, 3072);
			// The delay is 109 ms per step up to 1024, 46 ms up to 2048, then 109 ms again.
			if (progressStep <= 1024) {
				next = Math.round(156 * .7f);
			} else if (progressStep <= 2048){
				// The cast truncates 46.8 to 46, whereas the outer bands round 109.2 to 109.
				next = (long) (156 * .3f);
			} else {
				next = Math.round(156 * .7f);
			}
		}
		
		if (repeat) {
			progressFragment.handler.postDelayed(this, next);
		}
	}
	
}
