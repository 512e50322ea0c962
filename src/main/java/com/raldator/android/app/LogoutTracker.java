/*
 * On every account change, sends the connector's active account type to analytics when analytics
 * exists. On a STATE change with a logged-out type, it also records a LOGGED_OUT event carrying
 * that type. The field and getEngineReportAnalytics() are each null-checked before use.
 */
package com.raldator.android.app;

import com.raldator.android.common.protocol.TLAAccountType;
import com.raldator.android.common.protocol.TLAConnector;

class LogoutTracker implements TLAConnector.AccountListener {
    final TLAApplication application;

    LogoutTracker(final TLAApplication application) {
        this.application = application;
    }

    @Override
    public void onAccountChanged(TLAConnector.AccountChange change) {
        if (application.engineReportAnalytics != null)
            application.engineReportAnalytics.setAccountType(application.getConnector().getTypeIfActive(false));

        // Only STATE changes can produce the logout event. Other kinds of change only refresh the
        // account type.
        if (change == TLAConnector.AccountChange.STATE) {
            // on logout, report the account type that was logged out
            final TLAAccountType loggedOutType = application.getConnector().getLoggedOutType();
            if (loggedOutType != null) {
                final EngineReportAnalytics rep = application.getEngineReportAnalytics();
                if (rep != null) {
                    EngineReportAnalytics.EventRecord rawRec = new EngineReportAnalytics.EventRecord();
                    rawRec.event = EngineReportAnalytics.Event.LOGGED_OUT;
                    // The parameter key is the fixed label for the account type that was logged
                    // out.
                    rawRec.params.put("was logged in via", loggedOutType);
                    rep.reportRecord(rawRec);
                }
            }
        }
    }
}
