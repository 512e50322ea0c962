/*
 * Keeps the activity's action bar container lined up with the top of the content host while
 * openDrawerCount is above zero, and moves it back to no offset otherwise. Before each draw it
 * measures how far the container's screen position is from the top of the content host's visible
 * area and translates the container by that gap. It only sets the translation when the value has
 * changed.
 */
package com.raldator.android.app;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import com.raldator.android.R;
import com.raldator.android.common.root.TLALogger;

class ActionBarFixtureListener implements ViewTreeObserver.OnPreDrawListener {
    final ActivityBase activity;
    /**
     * Buffers are reused on every pre-draw pass, so nothing is allocated per frame.
     */
    private final int[] location;
    private final Rect tmp;

    ActionBarFixtureListener(final ActivityBase activity) {
        this.activity = activity;
        location = new int[2];
        tmp = new Rect();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean onPreDraw() {
        final View ctnr = activity.actionBarContainer;
        if (ctnr != null) {
            View contentHost = activity.findViewById(R.id.activity_base_content);
            if (contentHost != null) {
                float ofsY = 0;
                if (activity.openDrawerCount > 0) {
                    if (contentHost.getGlobalVisibleRect(tmp)) {
                        ctnr.getLocationOnScreen(location);
                        // getLocationOnScreen already includes the current translation, so the
                        // translation is added back to get the full offset. Example: translation
                        // 0, visible top 120 and container on screen at 96 give ofsY = 0 + (120 -
                        // 96) = 24.
                        ofsY += ctnr.getTranslationY() + (tmp.top - location[1]);
                    }
                }
                if (ctnr.getTranslationY() != ofsY) {
                    TLALogger.debug("ActivityBase::mActionBarFixture::onPreDraw: ofsY=" + ofsY);
                    ctnr.setTranslationY(ofsY);
                }
            }
        }
        // Returning true lets the draw pass go ahead, so the new translation shows in this same
        // frame.
        return true;
    }
}
