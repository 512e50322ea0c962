package com.raldator.android.fragments;

import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.CommonUtils;

/**
 * Gives each nubbin item's brief as its key for the filter.
 */
class SceneBriefConverter implements CommonUtils.KeyExtractor<TLObjectBrief, FragmentUserNubbins.NubbinItem> {
    final FragmentUserNubbins.NubbinFilter converter;

    SceneBriefConverter(FragmentUserNubbins.NubbinFilter converter) {
        this.converter = converter;
    }

    @Override
    public TLObjectBrief extract(FragmentUserNubbins.NubbinItem nubbinItem) {
        return nubbinItem.nubbin.mBrief;
    }
}
