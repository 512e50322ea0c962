/*
 * Click handler that schedules a touch-data update on the WebVideoFragment's viewer helper, but
 * only when the fragment is activated and the viewer attributes include CAN_TOUCH.
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.views.HelperViewObjectGenericViewerBase;

import java.util.EnumSet;

class TouchToggleClickListener implements View.OnClickListener {

    final WebVideoFragment fragment;

    /*package*/ TouchToggleClickListener(final WebVideoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        if(!fragment.isActivated()) {
            return;
        }
        final EnumSet<HelperViewObjectGenericViewerBase.ObjectAttr> attrs = fragment.viewerHelper.getAttrs();
        if(!attrs.contains(HelperViewObjectGenericViewerBase.ObjectAttr.CAN_TOUCH)) {
            return;
        }
        // touched becomes true when SHOW_TOUCH_BACKEND is set, and stays false when only
        // SHOW_UNTOUCH_BACKEND is set. With neither attribute the click does nothing.
        boolean touched = false;
        if(attrs.contains(HelperViewObjectGenericViewerBase.ObjectAttr.SHOW_TOUCH_BACKEND)) {
            touched = true;
        } else if(!attrs.contains(HelperViewObjectGenericViewerBase.ObjectAttr.SHOW_UNTOUCH_BACKEND)) {
            return;
        }
        fragment.viewerHelper.scheduleSetTouchData(touched);
    }
}
