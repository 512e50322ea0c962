/*
 * Shows the channel choice for an object in one of two ways: when the caller is already this
 * activity, FragmentAddToChannel is pushed onto its own navigator; otherwise this activity is
 * started with the params in the paramsKey intent extra. A new instance reads those params in
 * onCreate. The base class then calls onNavigatorReady from onPostCreate, and that is where the
 * fragment is pushed, so the params are always read before they are used.
 */
package com.raldator.android;

import android.content.Intent;
import android.os.Bundle;

import com.raldator.android.app.BaseFragment;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.ObjectGenericSourceType;
import com.raldator.android.fragments.FragmentAddToChannel;
import com.raldator.common.protocol.TLObjectGeneric;

/**
 * Hosts FragmentAddToChannel with the params taken from the launching intent.
 */
public class AddToChannelActivity extends TLActivityBase {
    private FragmentAddToChannel.Params params;

    /**
     * Shows the channel choice for the object, as a fragment of this activity or in a new one,
     * from the activity hosting the given fragment; returns null on failure.
     */
    public static ShowType show(BaseFragment client, TLObjectGeneric object, ObjectGenericSourceType source, FragmentNavigator.TransitionAnimation animation) {
        final TLActivityBase activity = getActivityFromFragment(client, "AddToChannelActivity::show");
        final FragmentAddToChannel.Params params = FragmentAddToChannel.Params.create(object, source);
        // getActivityFromFragment returns null, after logging, when the fragment is null or its
        // activity is not a TLActivityBase, so no screen is shown.
        if (activity == null) {
            return null;
        }
        // Reusing the current activity avoids stacking a second copy of it; here the fragment goes
        // on the existing navigator with flags 0.
        if (activity instanceof AddToChannelActivity) {
            if (!activity.getNavigator().go(FragmentAddToChannel.class, 0, params, animation)) {
                TLALogger.debug("AddToChannelActivity::show: go failed");
                return null;
            }
            return ShowType.FRAGMENT;
        }
        // Any Throwable from building or starting the intent is logged and turned into a null
        // result instead of being thrown to the caller.
        try {
            final Intent intent = new Intent(activity, AddToChannelActivity.class);
            intent.putExtra(paramsKey, params);
            activity.startActivity(intent);
        } catch (Throwable e) {
            TLALogger.error("AddToChannelActivity::show: startActivity failed", e);
            return null;
        }
        return ShowType.ACTIVITY;
    }

    /**
     * Flags 0 become flags 1 in the base constructor, which adds the navigator; MainActivity is
     * the activity that hosts login, search and "up".
     */
    public AddToChannelActivity() {
        super(AddToChannelActivity.class, 0, MainActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // If reading the extra fails, params stays null and the fragment is opened with null
            // params.
            this.params = (FragmentAddToChannel.Params) this.getIntent().getParcelableExtra(paramsKey);
        } catch (Throwable error) {
            TLALogger.error("AddToChannelActivity::onCreate: getParcelableExtra(params) failed", error);
        }
    }

    @Override
    protected void onNavigatorReady() {
        super.onNavigatorReady();
        // The first fragment is pushed only while no fragment is shown, busy or queued, so it is
        // not pushed twice.
        if (!this.determineActionBarContainerView()) {
            this.getNavigator().go(FragmentAddToChannel.class, 4, this.params, FragmentNavigator.TransitionAnimation.NONE);
        }
    }
}
