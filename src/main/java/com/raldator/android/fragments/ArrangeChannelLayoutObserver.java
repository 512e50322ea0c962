/*
 * Waits until the fragment's list view has a nonzero size, then marks the fragment ready,
 * unregisters fragment.layoutListener and schedules the first build of item views. Once ready is
 * set, later layout passes do nothing.
 */
package com.raldator.android.fragments;

import android.view.View;
import android.view.ViewTreeObserver;

import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;

class ArrangeChannelLayoutObserver implements ViewTreeObserver.OnGlobalLayoutListener
{

    final FragmentArrangeChannel fragment;

    ArrangeChannelLayoutObserver(FragmentArrangeChannel fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout()
    {
        if (!fragment.ready)
        {
            final View cv = fragment.getView();

            if (cv != null)
            {
                // The list view is read only after the root view exists, since its size is what
                // decides readiness.
                final View vp = fragment.getListView();
                final int vpw = vp.getWidth();
                final int vph = vp.getHeight();

                TLALogger.debug("FragmentArrangeChannel::mGlobalLayoutObserser::onGlobalLayout: vp.w="+vpw+" vp.h="+vph);

                // A width or height of 0 means layout has not sized the list yet, so the observer
                // waits for a later pass.
                if (vpw > 0 && vph > 0)
                {
                    fragment.ready = true;

                    // Unregistered right after ready is set, so the build is scheduled once and
                    // not on every layout pass.
                    ViewUtils.removeGlobalLayoutListenerCompat(cv, fragment.layoutListener);

                    fragment.scheduleBuildItemViews(true);
                }
            }
        }
    }
    
}
