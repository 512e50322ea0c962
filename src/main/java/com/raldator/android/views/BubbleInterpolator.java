/*
 * Maps a bubble's animation progress through a cubic ease-in-out curve. The stored bubble is not
 * consulted.
 */
package com.raldator.android.views;

import android.view.animation.Interpolator;

class BubbleInterpolator implements Interpolator
{
	final ViewSceneComposer.ViewNubbinBubble bubble;

	BubbleInterpolator(ViewSceneComposer.ViewNubbinBubble bubble)
	{
		this.bubble = bubble;
	}

	@Override
	public float getInterpolation(float v)
	{
		return EasingFunctions.easeInOutCubic(v);
	}
}
