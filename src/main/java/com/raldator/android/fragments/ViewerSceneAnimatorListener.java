/*
 * Runs at the end of a footer show or hide animation on the viewer fragment. It is built with the
 * animator it watches, the target visibility and the animated view.
 */
package com.raldator.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class ViewerSceneAnimatorListener extends AnimatorListenerAdapter
	{
	final ViewerSceneFragment viewerScene;
	final Animator animator;
	final boolean visible;
	final View view;

	ViewerSceneAnimatorListener(ViewerSceneFragment host, Animator animator, boolean visible, View view)
		{
		super();
		this.viewerScene = host;
		this.animator = animator;
		this.visible = visible;
		this.view = view;
		}

	@Override
	public void onAnimationEnd(Animator animation)
		{
		// The shared footerAnimator slot is cleared only while it still holds this animator, so a
		// newer animation started in the meantime keeps its reference.
		if (viewerScene.footerAnimator == this.animator)
			{
			viewerScene.footerAnimator = null;
			}

		// A hide animation ends with GONE so the view stops taking layout space; a show animation
		// leaves visibility as it is.
		if (!this.visible)
			{
			this.view.setVisibility(View.GONE);
			}
		}
	}
