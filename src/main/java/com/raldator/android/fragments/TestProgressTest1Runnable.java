/*
 * Self-rescheduling task that reports the fragment's progress from 0 to 1 in steps of 16 out of
 * 2048. It reposts itself on the fragment's handler every 156 ms until the progress is full.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;

class TestProgressTest1Runnable implements Runnable {
	
	final FragmentTestProgress progressFragment;

	private long progressStep;
	
	TestProgressTest1Runnable(
			FragmentTestProgress progressFragment) {
		this.progressFragment = progressFragment;
	}
	
	public void run() {
		progressFragment.applyProgress(progressStep / 2048f);
		
		boolean repeat = false;
		long next = 0;
		
		if (progressStep >= 2048) {
			TLALogger.debug("FragmentTestProgress::doTest1: completed");
		} else {
			repeat = true;
			// Clamped so the last run reports exactly 1.0; from 0 this takes 128 steps, about 20
			// s. progressStep is never reset, so running this instance again only reports 1.0.
			progressStep = Math.min(progressStep + 16, 2048);
			next = 156;
		}
		
		if (repeat) {
			progressFragment.handler.postDelayed(this, next);
		}
	}
	
}
