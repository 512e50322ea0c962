/*
 * Handles remote scene-item deliveries like the local callback, except that a completed request
 * always counts as changed. As a result, completion rebuilds visuals and calls processLoadedItems
 * with false. After a successful completion it queues message 3 for another remote load.
 */
package com.raldator.android.fragments;

import android.os.Handler;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class ScenesRemoteDataCallback implements Sender {
    final FragmentUserScenes scenes;

    ScenesRemoteDataCallback(FragmentUserScenes scenes) {
        this.scenes = scenes;
    }

    @Override
    public void send(TLRequestCompletion code, Response payload) {
        TLALogger.debug("FragmentUserScenes::scheduleGettingItemsRemote::onData: completed code=" + code);

        boolean itemsChanged = FragmentUserScenes.setRemoteItems(scenes, payload);
        if (code != null) {
            scenes.remoteTask = null;
            scenes.remoteCompletion = (Response.isComplete(scenes.remoteItems)) ? TLRequestCompletion.SUCCESS : code;
            // Forcing the flag rebuilds visuals at completion even if the final payload matched
            // what was already stored.
            itemsChanged = true;
        }

        if (itemsChanged) {
            scenes.buildItemsVisual();
        }
        if (itemsChanged || code != null) {
            FragmentUserScenes.processLoadedItems(scenes, ! itemsChanged);
        }

        if (code != null) {
            if (scenes.remoteCompletion == TLRequestCompletion.SUCCESS) {
                // refresh the remote items again in 15 minutes
                Handler handler = scenes.getHandler();
                handler.removeMessages(3);
                // 15 * 60 * 1000 = 900000 ms. Removing any queued message 3 first leaves one
                // scheduled reload. A completion that is not SUCCESS schedules none.
                handler.sendEmptyMessageDelayed(3, 15 * 60 * 1000L);
            }
        }
    }
}
