/*
 * A scene thumbnail item that, on becoming idle, removes its own key from the config's
 * thumbnailHandlers map.
 */
package com.raldator.android.data.impl.sync;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.data.LocalScene;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLThumbnailSize;

import java.util.concurrent.Executor;

/**
 * Removes itself from the config's thumbnail handlers when pruned.
 */
/* package-visible*/ class SyncThumbnailRemoveTask extends SceneThumbnailItem {
    /**
     * Separate from prop, which only goes to the base class; this reference is kept to reach the
     * handlers map.
     */
    final SyncPropertyConfig config;

    SyncThumbnailRemoveTask(SyncPropertyConfig config, TLAApplication application, SyncPropertyConfig prop,
                            String nameSpace, TLObjectBrief cancelReq, String uuidLocal, TLThumbnailSize size, LocalScene scene,
                            Executor executor) {
        // Every argument except config is handed to SceneThumbnailItem unchanged.
        super(application, prop, nameSpace, cancelReq, uuidLocal, size, scene, executor);
        this.config = config;
    }

    @Override
    protected void onIdle() {
        // dispose only if handlers map is initialized
        if (config.thumbnailHandlers != null) {
            config.thumbnailHandlers.remove(key);
        }
    }
}
