/*
 * Relays idle-state results to the service: a true result asks it to shut down with false, and a
 * false result cancels any pending shutdown.
 */
package com.raldator.android;

import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.DataListenerHost;

/* package local */ class ServiceIdleListener implements DataListenerHost.Callback {
    final ServiceWork service;

    ServiceIdleListener(ServiceWork service) {
        this.service = service;
    }

    @Override
    public void onResult(boolean i) {
        TLALogger.debug("ServiceWork::onCreate::onIdleStateChanged: i=" + i);
        if(i) {
            service.shutdown(false);
        }
        else {
            service.cancelPendingShutdown();
        }
    }
}
