/*
 * Receives upload-status responses for one scene item. The payload is stored on the item, and when
 * both the item and updateUploadStatus report a change, the owner restarts loading. A non-null
 * completion code logs the result and clears the item's uploadTask.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class SceneUploadStatusCallback implements Sender {
    final FragmentUserScenes scenes;
    final FragmentUserScenes.SceneItem item;

    SceneUploadStatusCallback(FragmentUserScenes scenes, FragmentUserScenes.SceneItem item) {
        this.scenes = scenes;
        this.item = item;
    }

    @Override
    public void send(final TLRequestCompletion code, final Response payload) {
        boolean received = false;
        if (item.setUploadStatus(payload)) {
            // The nesting means updateUploadStatus runs only when setUploadStatus reported a
            // change, and both calls must return true to trigger a restart.
            if (FragmentUserScenes.updateUploadStatus(scenes, item)) {
                received = true;
            }
        }
        boolean ready = (code != null);
        if (ready) {
            TLALogger.debug("FragmentUserScenes::doScheduleGettingUploadStatus::onData: scene[" + CommonUtils.describe(item.object.getBrief()) + "] completed " + code);
            TLALogger.info("FragmentUserScenes::doScheduleGettingUploadStatus::onData: scene[" + (item.object.getBrief()) + "] completed " + code);
            // Clearing uploadTask ends this request; restartLoading still runs below if the final
            // delivery also brought a status change.
            item.uploadTask = null;
        }
        if (received) {
            scenes.restartLoading();
        }
    }
}
