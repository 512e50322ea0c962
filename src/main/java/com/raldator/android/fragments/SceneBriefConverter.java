/*
 * Key extractor built with a FragmentUserNubbins.ResponseItemsDiff. It casts the object to
 * NubbinItem and returns that nubbin's brief; any other type throws ClassCastException.
 */
package com.raldator.android.fragments;

import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.CommonUtils;

class SceneBriefConverter implements CommonUtils.KeyExtractor {
    final FragmentUserNubbins.ResponseItemsDiff converter;

    SceneBriefConverter(FragmentUserNubbins.ResponseItemsDiff converter) {
        this.converter = converter;
    }

    @Override
    public TLObjectBrief extract(Object nubbinItem) {
        return ((FragmentUserNubbins.NubbinItem) nubbinItem).nubbin.mBrief;
    }
}
