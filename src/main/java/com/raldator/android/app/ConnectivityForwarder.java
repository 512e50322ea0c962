/*
 * Listens for app feature changes. When bit 1 is set in the new flags, it turns analytics on or
 * off to match the media pipeline preference. Nothing happens while the analytics object is null.
 */
package com.raldator.android.app;

class ConnectivityForwarder implements AppPreferences.AppFeaturesListener {
    final TLAApplication application;

    ConnectivityForwarder(final TLAApplication application) {
        this.application = application;
    }

    @Override
    public void onFeaturesChanged(long newFlags) {
        if ((1L & newFlags) != 0L) {
            if (application.engineReportAnalytics != null) {
                application.engineReportAnalytics.setAnalyticsEnabled(application.getPrefs().isUseMediaPipeline());
            }
        }
    }
}
