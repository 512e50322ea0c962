/*
 * Dispatches the service's handler messages by their what value. What 1 shuts the service down
 * outright. What 2 shuts it down only when no shutdown is under way and the app is loaded, and
 * otherwise cancels the pending shutdown. Any other value goes to the base Handler.
 */
package com.raldator.android;

import android.os.Handler;
import android.os.Message;

import com.raldator.android.common.root.TLALogger;

class ServiceWorkHandler extends Handler {
    final ServiceWork service;

    ServiceWorkHandler(ServiceWork service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        boolean handled = true;

        TLALogger.debug("ServiceWork::onCreate::handleMessage: msg=" + msg.what);

        switch (msg.what) {
            case 1:
                service.shutdown(true);
                break;
            case 2:
                if(!service.shuttingDown) {
                    if (service.getApp().isLoaded()) {
                        service.shutdown(true);
                    } else {
                        service.cancelPendingShutdown();
                    }
                }
                break;
            default:
                handled = false;
                break;
        }
        if(!handled) {
            super.handleMessage(msg);
        }
    }
}
