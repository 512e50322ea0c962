/*
 * Runs at the end of a fade animation on FragmentWebScene. It keeps the animator it watches,
 * whether the fade shows or hides, and the faded view.
 */
package com.raldator.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class WebSceneAnimatorListener extends AnimatorListenerAdapter
	{
	final FragmentWebScene webScene;
	final Animator animator;
	final boolean visible;
	final View view;

	WebSceneAnimatorListener(FragmentWebScene host, Animator animator, boolean visible, View view)
		{
		super();
		this.webScene = host;
		this.animator = animator;
		this.visible = visible;
		this.view = view;
		}

	@Override
	public void onAnimationEnd(Animator animation)
		{
		// The fragment's fadeAnimator is released only if it still points at this animator, so a
		// newer fade started meanwhile stays referenced.
		if (webScene.fadeAnimator == this.animator)
			{
			webScene.fadeAnimator = null;
			}

		// A finished hide sets GONE so the view drops out of layout; a finished show changes
		// nothing.
		if (!this.visible)
			{
			this.view.setVisibility(View.GONE);
			}
		}
	}
