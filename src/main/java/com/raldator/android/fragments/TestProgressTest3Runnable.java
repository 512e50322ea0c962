/*
 * Self-rescheduling task that reports progress from 0 to 1 over 2048 units in steps of 16. Each
 * repost on the fragment's handler waits a random delay drawn from the Random it was given.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.android.math.RoundType;

import java.util.Random;

class TestProgressTest3Runnable implements Runnable {
	final FragmentTestProgress progressFragment;
	final Random rnd;
	
	/**
	 * Not reset after completion, so running this instance again only reports 1.0.
	 */
	private long progressStep;
	
	TestProgressTest3Runnable(
			FragmentTestProgress progressFragment,
			Random rnd) {
		this.progressFragment = progressFragment;
		this.rnd = rnd;
	}
	
	public void run() {
		progressFragment.applyProgress(progressStep / 2048f);
		
		boolean repeat = false;
		long next = 0;
		
		if (progressStep >= 2048) {
			TLALogger.debug("FragmentTestProgress::doTest3: completed");
		} else {
			repeat = true;
			progressStep = Math.min(progressStep + 16, 2048);
			// nextFloat lies in [0, 1), so the raw delay lies in [58.5, 234) ms before
			// RoundType.ROUND turns it into a long.
			next = RoundType.ROUND.apply(rnd.nextFloat() * 1.5f * 117f + 58.5f);
		}
		
		if (repeat) {
			progressFragment.handler.postDelayed(this, next);
		}
	}
	
}
