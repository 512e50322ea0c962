/*
 * Handles local scene-item deliveries. Each payload goes to setLocalItems. A non-null code clears
 * localTask and records localCompletion. Visuals are rebuilt only when items changed, and
 * processLoadedItems runs on any change or completion.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class ScenesLocalDataCallback implements Sender {
    final FragmentUserScenes scenes;

    ScenesLocalDataCallback(FragmentUserScenes scenes) {
        this.scenes = scenes;
    }

    @Override
    public void send(TLRequestCompletion code, Response payload) {
        TLALogger.debug("FragmentUserScenes::scheduleGettingItemsLocal::onData: completed code=" + code);

        boolean itemsChanged = FragmentUserScenes.setLocalItems(scenes, payload);
        if (code != null) {
            scenes.localTask = null;
            // A complete local result counts as SUCCESS whatever code arrived. Unlike the remote
            // callback, completion here does not force itemsChanged.
            scenes.localCompletion = (Response.isComplete(scenes.localItems)) ? TLRequestCompletion.SUCCESS : code;
        }

        if (itemsChanged) {
            scenes.buildItemsVisual();
        }
        if (itemsChanged || code != null) {
            // The argument is true only for a completion that brought no item change.
            FragmentUserScenes.processLoadedItems(scenes, ! itemsChanged);
        }
    }
}
