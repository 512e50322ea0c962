/*
 * Holds at most one View and runs the onAttached and onDetached hooks as it changes. Subclasses
 * override the hooks to start and release work tied to that view.
 */
package com.raldator.android.views;

import android.view.View;

public class ViewAttacher {
	protected View view;
	
	public final View getView() {
		return view;
	}
	
	public final boolean hasView() {
		return view != null;
	}
	
	public final boolean isAttachedTo(View value) {
		// Passing null asks whether any view is attached.
		return hasView() && (value == null || view == value);
	}
	
	/**
	 * Attaching a different view detaches the old one first. Attaching the same view again does
	 * nothing, and passing null acts like detach.
	 */
	public final void attach(View value) {
		if (view != value) {
			if (view != null)
				onDetached(view);
			view = value;
			if (view != null)
				onAttached(view);
		}
	}
	
	public final void detach() {
		if (view != null) {
			View value = view;
			// Here view is cleared before onDetached runs, so hasView() is false inside the hook.
			// In attach, onDetached runs while view still holds the old view.
			view = null;
			onDetached(value);
		}
	}
	
	protected void onAttached(View value) {
		
	}
	
	protected void onDetached(View view) {
		
	}

}
