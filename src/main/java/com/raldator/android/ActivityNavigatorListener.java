/*
 * Listens to fragment navigation for one activity. canActivate blocks a switch to any fragment
 * that does not implement LoginExemptFragment while the connector reports no logged in user.
 * onActivated closes the two side panels when they exist. onActivationComplete refreshes those
 * panels and the hints controller, and the hints are also updated whenever the navigator goes
 * idle. All state is reached through the activity passed in.
 */
package com.raldator.android;

import com.raldator.android.app.BaseFragment;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.common.root.TLALogger;

/* package local */ class ActivityNavigatorListener implements FragmentNavigator.NavigationListener {
    final TLActivityBase activity;

    ActivityNavigatorListener(TLActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public void onActivated(BaseFragment toFragment, Object info, Class entry) {
        // After a fragment activates, the side menu and the notifications are each closed when
        // they are present.
        SideMenu menu = activity.uninstallActionBarFixture();
        if(menu != null) {
            menu.close();
        }
        SideNotifications n = activity.installActionBarFixture();
        if(n != null) {
            n.close();
        }
    }

    @Override
    public boolean canActivate(BaseFragment toFragment, Object info, Class entry) {

        // Starting from true lets every fragment through unless the login check below returns
        // false, which blocks the activation.
        boolean result = true;

        // fragments that are not login exempt need a logged in user.
        if(!(toFragment instanceof LoginExemptFragment)
        &&  !activity.getTLAApplication().getConnector().isLoggedIn(false)) {
            TLALogger.debug("TLActivityBase["+activity.instanceTag+"]::mListenerNavigator::onBeforeActivateFragment: lacks for logged in user required - will prevent activation: " + toFragment);
            activity.findOverflowButtonView();
            result = false;
        }

        return result;
    }

    @Override
    public void onActivationComplete(BaseFragment toFragment, Object info, Class entry) {
        // The panels are not closed here; they are brought up to date for the fragment now
        // current, and the hints are updated last.
        SideMenu menu = activity.uninstallActionBarFixture();

        if(menu != null) {
            menu.updateForCurrentFragment();
        }
        SideNotifications n = activity.installActionBarFixture();
        if(n != null) {
            n.refresh();
        }

        activity.hintsController.update();

    }

    @Override
    public void onNavigatorIdle() {
        activity.hintsController.update();
    }
}
