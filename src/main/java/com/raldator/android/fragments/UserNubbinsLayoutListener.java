/*
 * Waits for the first global layout in which the fragment's list view has a positive size. It then
 * marks the fragment ready, removes the fragment's layout listener and refreshes all content once.
 */
package com.raldator.android.fragments;

import android.view.View;
import android.view.ViewTreeObserver;

import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;

class UserNubbinsLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	
	final FragmentUserNubbins nubbinsFragment;
	
	UserNubbinsLayoutListener(
			FragmentUserNubbins nubbinsFragment) {
		this.nubbinsFragment = nubbinsFragment;
	}
	
	@Override
	public void onGlobalLayout() {
		do {
			// Layout passes can still arrive after readiness is set; this check turns them into
			// no-ops.
			if (nubbinsFragment.ready) {
				break;
			}
			
			View view = nubbinsFragment.getView();
			// A fragment with no view has nothing to measure yet.
			if (view == null) {
				break;
			}
			
			View v = nubbinsFragment.getListView();
			int w = v.getWidth();
			int h = v.getHeight();
			
			TLALogger.debug("FragmentUserNubbins::mGlobalLayoutObserser::onGlobalLayout: vp.w="+w+" vp.h="+h);
			// A zero width or height means the list is not laid out yet, so the listener waits for
			// the next pass.
			if ((w <= 0) || (h <= 0)) {
				break;
			}
			
			// Set before refreshAll so that any layout pass that refresh triggers is ignored.
			nubbinsFragment.ready = true;
			
            ViewUtils.removeGlobalLayoutListenerCompat(view, nubbinsFragment.layoutListener);
            
            nubbinsFragment.refreshAll(true);
			
		} while (false);
	}
	
}
