/*
 * Key extractor that casts each object to FragmentUserNubbins.NubbinItem and returns its nubbin's
 * brief; an object of any other type throws ClassCastException.
 */
package com.raldator.android.fragments;

import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.CommonUtils;

class NubbinBriefConverter implements CommonUtils.KeyExtractor {
    final FragmentUserNubbins.BuilderItemViews converter;

    NubbinBriefConverter(FragmentUserNubbins.BuilderItemViews converter) {
        this.converter = converter;
    }

    @Override
    public TLObjectBrief extract(Object what) {
        return ((FragmentUserNubbins.NubbinItem) what).nubbin.mBrief;
    }
}
