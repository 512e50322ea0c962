/*
 * A scene upload status item that, on becoming idle, removes its own key from the config's
 * sceneUploadHandlers map, doing nothing while that map is null.
 */
package com.raldator.android.data.impl.sync;

import com.raldator.common.protocol.TLObjectBrief;

class SyncRemoveTask extends SceneUploadStatusItem {
    final SyncPropertyConfig config;

    SyncRemoveTask(SyncPropertyConfig config, SyncPropertyConfig prop,
                   String key, TLObjectBrief removeReqInfo, String cancelReqInfo) {
        super(prop, key, removeReqInfo, cancelReqInfo);
        this.config = config;
    }

    @Override
    protected void onIdle() {
        if (config.sceneUploadHandlers != null) {
            config.sceneUploadHandlers.remove(key);
        }
    }
}
