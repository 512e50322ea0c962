/*
 * Completes a nubbin fade. It clears the fader's animator only if that animator is still this one,
 * then commits targetShown and snaps alpha to exactly 1 or 0.
 */
package com.raldator.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class FadeEndListener extends AnimatorListenerAdapter
{
	final ViewSceneComposer.NubbinsFader fader;
	final Animator animator;

	FadeEndListener(ViewSceneComposer.NubbinsFader fader, Animator a)
	{
		this.fader = fader;
		this.animator = a;
	}

	@Override
	public void onAnimationEnd(Animator animation)
	{
		if (animator == fader.animator) fader.animator = null;
		fader.shown = fader.targetShown;
		fader.setAlpha(fader.shown ? 1.0f : 0.0f);
	}
}
