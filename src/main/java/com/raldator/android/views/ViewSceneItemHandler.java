/*
 * Message handler for a scene item. Message 1 applies the item's upload data again once the upload
 * has succeeded and the indicator is shown; every other message goes to the base Handler.
 */
package com.raldator.android.views;

import android.os.Handler;
import android.os.Message;

import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.SceneUploadState;

class ViewSceneItemHandler extends Handler {
    final ViewSceneItem item;

    /**
     * The default Handler constructor binds to the looper of the thread that creates it, so
     * messages run on that thread.
     */
    ViewSceneItemHandler(ViewSceneItem item) {
        this.item = item;
    }

    @Override
    public void handleMessage(Message msg) {
        TLALogger.debug("ViewSceneItem::getHandlerStates::handleMessage: msg=" + msg.what);
        boolean done = true;

        switch (msg.what) {
            case 1:
                // A stale message does nothing when the data is missing, the upload has not
                // succeeded, or the indicator is no longer shown.
                if (item.uploadData != null && item.uploadData.state == SceneUploadState.SUCCEEDED && item.indicatorShown) {
                    item.applyUploadData(item.uploadData, false, true, true, false);
                }
                break;

            default:
                done = false;
                break;
        }

        // Unrecognised message codes fall through to the base implementation.
        if (!done) {
            super.handleMessage(msg);
        }
    }
}
