package com.raldator.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raldator.android.app.AppExternalEvent;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.TLALogger;

/**
 * Receives the alarm set when sync pauses network use, and tells the app that the network may be
 * tried again.
 */
public class ReceiverNetworkResume extends BroadcastReceiver {
    public static Intent createIntent(Context context) {
        // An explicit intent naming this class, so it reaches only this receiver. It has no action
        // that other apps could match.
        return new Intent(context, ReceiverNetworkResume.class);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The application context is cast to TLAApplication, and the received intent is passed on
        // with the event.
        TLALogger.debug("ReceiverNetworkResume::onReceive:");
        ((TLAApplication) context.getApplicationContext()).onAppEvent(AppExternalEvent.NETWORK_RESUME, intent, false);
    }
}
