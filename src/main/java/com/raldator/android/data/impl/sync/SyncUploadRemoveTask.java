package com.raldator.android.data.impl.sync;

import com.raldator.common.protocol.TLObjectBrief;

/**
 * Removes itself from the config's upstream scene handlers when pruned.
 */
/* package-visible*/ class SyncUploadRemoveTask extends ObjectBriefFetchItem {
    final SyncPropertyConfig config;

    SyncUploadRemoveTask(SyncPropertyConfig config, SyncPropertyConfig prop,
                         String nameSpace, TLObjectBrief cancelReq) {
        super(prop, nameSpace, cancelReq);
        this.config = config;
    }

    @Override
    protected void onIdle() {
        // dispose only if handlers map is initialized
        if (config.upstreamSceneHandlers != null) {
            config.upstreamSceneHandlers.remove(key);
        }
    }
}
