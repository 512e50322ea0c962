/*
 * Key extractor that maps a TLTag to its brief's local uuid. It casts the given value to TLTag.
 */
package com.raldator.android.data.impl;

import com.raldator.common.protocol.TLTag;
import com.raldator.common.root.CommonUtils;

class TagLocalUuidKeyer implements CommonUtils.KeyExtractor {
    final LocalSceneSyncUploadTask owner;

    TagLocalUuidKeyer(LocalSceneSyncUploadTask owner) {
        this.owner = owner;
    }

    @Override
    public Object extract(Object value) {
        return getUuidLocal((TLTag)value);
    }

    public String getUuidLocal(TLTag tag) {
        return tag.mBrief.mUuidLocal;
    }
}
