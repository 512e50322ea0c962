package com.raldator.android;

import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

/** Stores the completion and passes the response to the menu once the request completes. */
class SideMenuDataCallback implements Sender {
    final SideMenu menu;

    SideMenuDataCallback(SideMenu menu) {
        this.menu = menu;
    }

    @Override
    public void send(TLRequestCompletion completion, Response response) {
        // Unlike the other callbacks, responses arriving without a completion are dropped here.
        if (completion != null) {
            menu.topVideosRequest = null;
            menu.topVideosCompletion = completion;
            menu.handleTopVideosResponse(response);
        }
    }
}
