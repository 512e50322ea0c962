/*
 * Feeds every response for a side menu group's channels to its group entry. Only when a non-null
 * completion arrives does it clear the entry's channelsRequest and log the completion, so partial
 * responses leave the request in place.
 */
package com.raldator.android;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class SideMenuGroupDataCallback implements Sender {
    final SideMenu.GroupEntry owner;

    SideMenuGroupDataCallback(SideMenu.GroupEntry owner) {
        this.owner = owner;
    }

    @Override
    public void send(TLRequestCompletion completion, Response response) {
        owner.handleResponse(response);
        if (completion != null) {
            owner.channelsRequest = null;
            TLALogger.debug("SideMenu::GroupData::mHandlerChannels::onData: [" + CommonUtils.describe(owner.group.mBrief) + "] completed - code=" + completion);
        }
    }
}
