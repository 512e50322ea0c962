package com.raldator.android;

import com.raldator.android.app.ActivityBase;

/**
 * Exposes the owning activity's side menu, notifications and login state to the title bar.
 */
class ActivityDelegate implements TitleBarController.TitleBarHost {
    final TLActivityBase activity;
    ActivityDelegate(TLActivityBase activity) { this.activity = activity; }

    @Override public SideMenu getSideMenu() { return activity.uninstallActionBarFixture(); }

    @Override public ActivityBase getActivity() { return activity; }

    /**
     * Logged out is the negation of normalizeFlags(1).
     */
    @Override public boolean isLoggedOut() { return !activity.normalizeFlags(1); }

    @Override public SideNotifications getSideNotifications() { return activity.installActionBarFixture(); }
}
