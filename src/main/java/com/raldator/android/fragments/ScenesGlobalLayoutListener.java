/*
 * Waits until the scenes list has a real size before building item views. On each global layout
 * pass it reads the list's width and height. Once both are positive, it sets ready, unregisters
 * itself and builds the views.
 */
package com.raldator.android.fragments;

import android.view.View;
import android.view.ViewTreeObserver;

import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;

class ScenesGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final FragmentUserScenes scenes;

    ScenesGlobalLayoutListener(FragmentUserScenes scenes) {
        this.scenes = scenes;
    }

    @Override
    public void onGlobalLayout() {
        if (!scenes.ready) {
            View pane = scenes.getView();
            if (pane != null) {
                View parentView = scenes.getListView();
                int mGridWidth = parentView.getWidth();
                int mGridHeight = parentView.getHeight();
                TLALogger.debug("FragmentUserScenes::mGlobalLayoutObserser::onGlobalLayout: vp.w=" + mGridWidth + " vp.h=" + mGridHeight);
                // A 0 by 0 list means it has not been laid out yet, so the listener stays
                // registered for a later pass.
                if (mGridWidth > 0 && mGridHeight > 0) {
                    // Setting ready before building keeps further layout callbacks from building
                    // twice; the message handler also checks ready before scheduling images.
                    scenes.ready = true;
                    ViewUtils.removeGlobalLayoutListenerCompat(pane, scenes.layoutListener);

                    FragmentUserScenes.buildItemViews(scenes, true);
                }
            }
        }
    }
}
