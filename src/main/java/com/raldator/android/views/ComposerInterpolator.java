package com.raldator.android.views;

import android.view.animation.Interpolator;

class ComposerInterpolator implements Interpolator
{
	final ViewSceneComposer.NubbinsFader fader;

	ComposerInterpolator(ViewSceneComposer.NubbinsFader fader)
	{
		this.fader = fader;
	}

	@Override
	public float getInterpolation(float fract)
	{
		// The fade slows down toward its end.
		return EasingFunctions.easeOutCubic(fract);
	}
}
