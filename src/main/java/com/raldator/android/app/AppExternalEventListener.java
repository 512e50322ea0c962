package com.raldator.android.app;

import android.content.Intent;

/**
 * Listens for external application-level events
 *
 */
public interface AppExternalEventListener {

        /**
         * notification of external event
         *
         * @param event     event type
         * @param intent    event data
         * @param topLevel  whether it applies to the top level entity
         */
        void    onExternalEvent(AppExternalEvent event, Intent intent, boolean topLevel);
}
