/*
 * Dispatches delayed messages for FragmentUserScenes and logs each code first. Codes 1 to 8 map to
 * owner work: image scheduling, remote item loads, local item loads, item view builds, content
 * reload, channel permission checks, setting permission data to null, and upload status
 * scheduling. Any other code falls back to Handler's default handling.
 */
package com.raldator.android.fragments;

import android.os.Handler;
import android.os.Message;

import com.raldator.android.common.root.TLALogger;

class ScenesMessageHandler extends Handler {
    final FragmentUserScenes owner;

    ScenesMessageHandler(FragmentUserScenes owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        TLALogger.debug("FragmentUserScenes::getHandlerDelayed::handleMessage: msg=" + msg.what);
        boolean processed = true;
        switch (msg.what) {

            case 1: {
                // Image scheduling runs only after the layout listener has set ready. A message 1
                // that arrives earlier is dropped, not queued again.
                if (owner.ready) {
                    owner.doScheduleImages();
                }
            } break;
            case 3: {
                // A non-zero arg1 becomes true. The 15-minute refetch queued by the remote
                // callback is an empty message, so it passes false.
                FragmentUserScenes.scheduleRemoteItems(owner, false, (msg.arg1 != 0));
            } break;
            case 2: {
                FragmentUserScenes.scheduleLocalItems(owner, false);
            } break;
            case 6: {
                FragmentUserScenes.buildItemViews(owner, false);
            } break;
            case 5: {
                owner.reloadContent(false);
            } break;
            case 7: {
                owner.ensureChannelPermissions();
            } break;
            case 8: {
                FragmentUserScenes.setPermissionsData(owner, null);
            } break;
            case 4: {
                owner.doScheduleUploadStatus();
            } break;
            default:
                processed = false;
        }
        if (!processed) {
            super.handleMessage(msg);
        }
    }
}
