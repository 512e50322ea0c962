/*
 * Holds at most one data item and manages the handover between items. setItem swaps in a new item
 * and resets the old one by giving it a null response and sender. releaseItem clears the field and
 * cancels the item. getItem returns the item only when its key matches the given uuid.
 */
package com.raldator.android.data.impl;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLDataItemImpl;

public class DataItemHolder
{
    public TLDataItemImpl item;

    public TLDataItemImpl getItem(String uuid)
    {
        return ((item != null && CommonUtils.equalsNullSafe(item.key, uuid)) ? item : null);
    }

    public void setItem(TLDataItemImpl item)
    {
        // Setting the same item again does nothing, so the current item is not reset.
        if(item == this.item)
            return;

        TLDataItemImpl oldItem = this.item;
        this.item = item;

        if(oldItem != null)
            oldItem.set((Response)null, (Sender)null);
    }

    public void releaseItem()
    {
        if(item == null)
            return;

        // The field is cleared before cancel, so cancel never sees the holder still pointing at
        // the item.
        TLDataItemImpl oldItem = this.item;
        this.item = null;
        oldItem.cancel();
    }


    public void refreshItem()
    {
        if(item == null)
            return;

        item.forceRefresh();
    }
}
