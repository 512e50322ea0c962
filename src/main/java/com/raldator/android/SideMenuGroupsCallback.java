package com.raldator.android;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class SideMenuGroupsCallback implements Sender {
    final SideMenu menu;

    SideMenuGroupsCallback(SideMenu menu) {
        this.menu = menu;
    }

    @Override
    public void send(TLRequestCompletion completion, Response response) {
        // Each response is handled; once complete, the request slot is cleared before group
        // entries start and the next refresh is scheduled.
        menu.handleGroupsResponse(response);
        if (completion != null) {
            menu.groupsRequest = null;
            TLALogger.debug("SideMenu::mHandlerUserGroups::onData: completed - code=" + completion);
            menu.startGroupEntries();
            menu.handler.scheduleGroupsRequestDelayed();
        }
    }
}
