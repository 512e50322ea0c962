package com.raldator.android.fragments;

import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.CommonUtils;

/**
 * Gives each nubbin item's brief as its key for the sorter.
 */
class NubbinBriefConverter implements CommonUtils.KeyExtractor<TLObjectBrief, FragmentUserNubbins.NubbinItem> {
    final FragmentUserNubbins.NubbinSorter converter;

    NubbinBriefConverter(FragmentUserNubbins.NubbinSorter converter) {
        this.converter = converter;
    }

    @Override
    public TLObjectBrief extract(FragmentUserNubbins.NubbinItem what) {
        return what.nubbin.mBrief;
    }
}
