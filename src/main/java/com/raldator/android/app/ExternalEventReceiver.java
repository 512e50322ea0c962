package com.raldator.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands Android's connectivity or storage broadcasts to the app as the given external event.
 */
class ExternalEventReceiver extends BroadcastReceiver {
    final TLAApplication application;
    final AppExternalEvent event;

    ExternalEventReceiver(TLAApplication application, AppExternalEvent event) {
        this.application = application;
        this.event = event;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts always arrive with topLevel false.
        application.onAppEvent(event, intent, false);
    }
}
