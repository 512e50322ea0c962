/*
 * Removes a nubbin bubble from its parent view when its hide animation ends. This happens only if
 * that animator is still the bubble's current one, so a newer animation started in the meantime
 * keeps the bubble attached.
 */
package com.raldator.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.ViewGroup;
import android.view.ViewParent;

class BubbleHideListener extends AnimatorListenerAdapter
{
	final ViewSceneComposer.ViewNubbinBubble bubble;
	final Animator animator;

	BubbleHideListener(ViewSceneComposer.ViewNubbinBubble bubble, Animator a)
	{
		this.bubble = bubble;
		this.animator = a;
	}

	@Override
	public void onAnimationEnd(Animator animation)
	{
		if (animator == bubble.animator) {
			bubble.animator = null;
			ViewParent parent = bubble.getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(bubble);
			}
		}
	}
}
