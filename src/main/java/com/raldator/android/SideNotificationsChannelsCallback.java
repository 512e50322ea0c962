package com.raldator.android;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

/** Handles the response with the current user's channels. */
class SideNotificationsChannelsCallback implements Sender {
    final SideNotifications notifications;

    SideNotificationsChannelsCallback(SideNotifications notifications) {
        this.notifications = notifications;
    }

    @Override
    public void send(TLRequestCompletion completion, Response response) {
        // Responses are handled as they arrive; on completion the request is cleared and the
        // next refresh is scheduled. The log tag names SideMenu although this serves
        // SideNotifications.
        SideNotifications.handleChannelsResult(notifications, response);

        if (completion != null) {
            notifications.channelsRequest = null;
            TLALogger.debug("SideMenu::mHandlerUserChannels::onData: completed - code=" + completion);
            notifications.refreshHandler.scheduleChannelsRefresh();
        }
    }
}
