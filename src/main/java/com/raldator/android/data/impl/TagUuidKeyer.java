/*
 * Key extractor that maps a TLTag to its brief's uuid, casting the given value to TLTag.
 * TagLocalUuidKeyer uses the local uuid instead.
 */
package com.raldator.android.data.impl;

import com.raldator.common.protocol.TLTag;
import com.raldator.common.root.CommonUtils;

class TagUuidKeyer implements CommonUtils.KeyExtractor {
    final LocalSceneSyncUploadTask owner;

    TagUuidKeyer(LocalSceneSyncUploadTask owner) {
        this.owner = owner;
    }

    @Override
    public Object extract(Object value) {
        return getUuid((TLTag)value);
    }

    public String getUuid(TLTag tag) {
        return tag.mBrief.mUuid;
    }
}
