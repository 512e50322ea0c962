/*
 * Waits for the first layout in which the composer has a positive width and height, because
 * nubbins can only be placed on a sized view. It then marks viewsReady, unregisters itself, and
 * runs updateComposer so set-up proceeds if every load has already finished.
 */
package com.raldator.android.views;

import android.view.View;
import android.view.ViewTreeObserver;

import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;

class SceneLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final HelperViewSceneViewer owner;

    SceneLayoutListener(HelperViewSceneViewer owner) {
        this.owner = owner;
    }

    @Override
    public void onGlobalLayout() {
        // Staying registered while inactive lets a later layout, after activation, still complete
        // the set-up.
        if (owner.viewsReady || !owner.host.isActivated()) {
            return;
        }

        View vp = owner.getComposer();
        int vpW = vp.getWidth();
        int vpH = vp.getHeight();
        TLALogger.debug("HelperViewSceneViewer::mGlobalLayoutObserser::onGlobalLayout: [" + owner.instanceId + "]" + " vp.w=" + vpW + " vp.h=" + vpH);
        // A zero size, for example before the first measure, keeps the listener waiting for the
        // next layout.
        if (vpW <= 0 || vpH <= 0) {
            return;
        }

        // detach
        owner.viewsReady = true;
        ViewUtils.removeGlobalLayoutListenerCompat(owner.view, owner.layoutListener);

        // update
        if (!owner.host.isActivated()) {
            TLALogger.debug("HelperViewSceneViewer::mGlobalLayoutObserser::onGlobalLayout: [" + owner.instanceId + "] not activated");
        } else {
            owner.updateComposer();
        }
    }
}
