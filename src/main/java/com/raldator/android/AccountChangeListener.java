/*
 * Reacts to account changes that the connector reports, on behalf of one TLActivityBase. The login
 * state is read once and used by every step. A STATE change while logged out clears the stored app
 * features. An ALL change clears per-user data: the seen-scene sets, the search suggestion history
 * and the upload counts and tags. If the current fragment needs a login and there is none, the
 * listener logs it and calls findOverflowButtonView. Last, the change is passed to the side menu
 * and the side notifications, whichever the activity returns.
 */
package com.raldator.android;

import com.raldator.android.app.AppCounters;
import com.raldator.android.app.AppPreferences;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.protocol.TLAConnector;
import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.AppFeatures;

import java.util.Set;

class AccountChangeListener implements TLAConnector.AccountListener {
    final TLActivityBase activity;
    AccountChangeListener(TLActivityBase activityBase) { activity = activityBase; }

    @Override
    public void onAccountChanged(TLAConnector.AccountChange ch) {
        // The prefix is shared by every log line of this call, and instanceTag tells apart the
        // lines of different activity instances.
        final String tag = "TLActivityBase[" + activity.instanceTag + "]::mListenerAccountChange::onAccountChanged: ";
        TLALogger.info(tag + "ch=" + ch);

        final TLAApplication application = activity.getTLAApplication();
        // The state is read once, so every branch below decides on the same value.
        final boolean isLoggedIn = application.getConnector().isLoggedIn(false);

        // Features are cleared only for STATE; an ALL change does not reach this step even while
        // logged out.
        if(!isLoggedIn && ch == TLAConnector.AccountChange.STATE) {
            application.getPrefs().setAppFeatures((AppFeatures) null);
        }

        // ALL counts as a switch of user, so the previous user's seen scenes, search history and
        // upload counts must not carry over.
        if(ch == TLAConnector.AccountChange.ALL) {
            TLALogger.info(tag + "user changed");

            final AppPreferences preferences = application.getPrefs();
            preferences.setRemoteSeenScenes((Set) null);
            preferences.setLocalSeenScenes((Set) null);
            preferences.setLocalSeenProgressSucceeded((Set) null);

            SceneSearchRecentSuggestionProvider.getSuggestions(activity.getApplicationContext()).clearHistory();

            final AppCounters counters = application.getCounters();
            counters.resetUploadCounts();
            counters.resetUploadingTags();
        }

        // This may be null when no fragment is shown, and the check below allows for that.
        final BaseFragment fragment = activity.getNavigator().getCurrentFragment();

        // the current screen needs a logged-in user
        if(fragment != null && !(fragment instanceof LoginExemptFragment) && !isLoggedIn) {
            TLALogger.info(tag + "lacks for logged in user required: " + fragment);
            activity.findOverflowButtonView();
        }

        // Either object may be null, and each one that exists gets the same change value.
        final SideMenu menu = activity.uninstallActionBarFixture();
        if(menu != null) {
            menu.onAccountChange(ch);
        }

        final SideNotifications notifications = activity.installActionBarFixture();
        if(notifications != null) {
            notifications.onAccountChange(ch);
        }
    }
}
