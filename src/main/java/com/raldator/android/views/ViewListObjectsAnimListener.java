/*
 * Tracks one item view's animation and forwards start, end and cancel to the list's shared
 * animation listener. Only onAnimationEnd removes and unbinds the view. Android also calls it
 * after a cancel.
 */
package com.raldator.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class ViewListObjectsAnimListener extends AnimatorListenerAdapter
{
	final ViewListObjects.ListItem item;
	final ViewListObjects objects;
	final View view;

	ViewListObjectsAnimListener(ViewListObjects.ListItem item, ViewListObjects objects, View view)
	{
		this.item = item;
		this.objects = objects;
		this.view = view;
	}

	@Override
	public void onAnimationStart(Animator animation)
	{
		objects.animationListener.onAnimationStart(animation);
	}

	@Override
	public void onAnimationEnd(Animator animation)
	{
		// The view is taken out of the layout before it is unbound, and the shared listener hears
		// about the end last.
		objects.removeView(view);
		objects.unbindView(view, true);
		objects.animationListener.onAnimationEnd(animation);
	}

	@Override
	public void onAnimationCancel(Animator animation)
	{
		objects.animationListener.onAnimationCancel(animation);
	}
}
