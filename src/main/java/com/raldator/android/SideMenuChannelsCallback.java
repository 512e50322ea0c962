package com.raldator.android;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

/** Handles the response with the user's channels. */
class SideMenuChannelsCallback implements Sender {
    final SideMenu menu;

    SideMenuChannelsCallback(SideMenu menu) {
        this.menu = menu;
    }

    @Override
    public void send(TLRequestCompletion completion, Response response) {
        // Every partial response is handled, but only a non-null completion marks the request
        // finished, clears it so a new one can start, and schedules the next refresh.
        menu.handleChannelsResponse(response);

        if (completion != null) {
            menu.channelsRequest = null;
            TLALogger.debug("SideMenu::mHandlerUserChannels::onData: completed - code=" + completion);
            menu.handler.scheduleChannelsRequestDelayed();
        }
    }
}
