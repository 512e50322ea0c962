/*
 * Adapts TLActivityBase to TitleBarHost by forwarding each call to the activity. The side menu and
 * notifications come from its fixture methods, and the logged-out state comes from the connector.
 */
package com.raldator.android;

import com.raldator.android.app.ActivityBase;

class ActivityDelegate implements TitleBarController.TitleBarHost {
    final TLActivityBase activity;
    ActivityDelegate(TLActivityBase activity) { this.activity = activity; }

    @Override public SideMenu getSideMenu() { return activity.uninstallActionBarFixture(); }

    @Override public ActivityBase getActivity() { return activity; }

    /**
     * Logged out when the connector has no usable account.
     */
    @Override public boolean isLoggedOut() { return !activity.getTLAApplication().getConnector().isLoggedIn(false); }

    @Override public SideNotifications getSideNotifications() { return activity.installActionBarFixture(); }
}
