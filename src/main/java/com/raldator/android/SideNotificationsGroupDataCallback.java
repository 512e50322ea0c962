/*
 * Hands every response to the notifications group entry as it arrives. A non-null completion also
 * clears the entry's request field and logs the completion under a SideMenu tag, while partial
 * responses leave the field set.
 */
package com.raldator.android;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

/** Passes the channel data of a group to its entry. */
class SideNotificationsGroupDataCallback implements Sender {
    final SideNotifications.GroupEntry owner;

    SideNotificationsGroupDataCallback(SideNotifications.GroupEntry owner) {
        this.owner = owner;
    }

    @Override
    public void send(TLRequestCompletion completion, Response response) {
        owner.handleResult(response);
        if (completion != null) {
            owner.request = null;
            TLALogger.debug("SideMenu::GroupData::mHandlerChannels::onData: [" + CommonUtils.describe(owner.group.mBrief) + "] completed - code=" + completion);
        }
    }
}
