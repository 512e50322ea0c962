/*
 * Receives the notifications panel's group list. Each response is passed to the static
 * handleGroupsResult, and a non-null completion ends the request and starts the follow-up work.
 */
package com.raldator.android;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class SideNotificationsGroupsCallback implements Sender {
    final SideNotifications notifications;

    SideNotificationsGroupsCallback(SideNotifications notifications) {
        this.notifications = notifications;
    }

    @Override
    public void send(TLRequestCompletion completion, Response response) {
        // On completion the request slot is cleared first, then group entries start and the
        // next refresh is scheduled.
        SideNotifications.handleGroupsResult(notifications, response);
        // A null completion marks a partial response: its groups are handled, but nothing is
        // started or scheduled until the completion arrives.
        if (completion != null) {
            notifications.groupsRequest = null;
            TLALogger.debug("SideMenu::mHandlerUserGroups::onData: completed - code=" + completion);
            notifications.startGroupEntries();
            notifications.refreshHandler.scheduleGroupsRefresh();
        }
    }
}
