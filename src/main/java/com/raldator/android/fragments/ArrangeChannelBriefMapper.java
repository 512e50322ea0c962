/*
 * Adapts list item states for key extraction: extract casts its argument to
 * FragmentArrangeChannel.ListItemState and returns the brief of that item's object, so items can
 * be matched or looked up by brief.
 */
package com.raldator.android.fragments;

import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.CommonUtils;

class ArrangeChannelBriefMapper implements CommonUtils.KeyExtractor {

    ArrangeChannelBriefMapper(FragmentArrangeChannel.BuilderItemViews aOwner) {
        owner = aOwner;
    }

    @Override
    public Object extract(Object o) {
        // Any argument that is not a ListItemState fails here with a ClassCastException.
        return getBrief((FragmentArrangeChannel.ListItemState) o);
    }

    public TLObjectBrief getBrief(FragmentArrangeChannel.ListItemState i) {
        return i.object.getBrief();
    }

    //[data]
    final FragmentArrangeChannel.BuilderItemViews owner;
}
