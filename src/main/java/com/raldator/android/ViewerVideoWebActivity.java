/*
 * Opens the web video viewer and hosts it. Unlike the scene viewers, it checks no viewer
 * preference. show navigates to WebVideoFragment in place when already inside this activity, and
 * otherwise starts a new instance with the params in its intent; it returns FRAGMENT, ACTIVITY or
 * null on failure. showFromProvider lets a fragment call show by first resolving its hosting
 * activity, and a started instance reads the params in onCreate and opens WebVideoFragment once
 * its navigator is ready.
 */
package com.raldator.android;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.raldator.android.app.BaseFragment;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.fragments.ParamsViewerObjectGeneric;
import com.raldator.android.fragments.WebVideoFragment;

public class ViewerVideoWebActivity extends TLActivityBase {
    private ParamsViewerObjectGeneric params;

    /**
     * The activity comes from getActivityFromFragment; if that yields null, show logs it and
     * returns null.
     */
    public static ShowType showFromProvider(BaseFragment provider, ParamsViewerObjectGeneric params, FragmentNavigator.TransitionAnimation transitionAnimationOverride, View view) {
        TLActivityBase activity = getActivityFromFragment(provider, "ViewerVideoWebActivity::show");
        return show(activity, params, transitionAnimationOverride, view);
    }

    @TargetApi(16)
    public static ShowType show(TLActivityBase activity, ParamsViewerObjectGeneric params, FragmentNavigator.TransitionAnimation transitionAnimationOverride, View view) {
        // Null unless the fragment was navigated to or the activity was started.
        ShowType result = null;

        if (activity == null) {
            TLALogger.debug("ViewerVideoWebActivity::show: no activity");
        } else if (activity instanceof ViewerVideoWebActivity) {
            // Reuses the current activity, switching its fragment instead of starting a new one.
            if (!goViewerSceneFragment(activity, WebVideoFragment.class, params, 0, transitionAnimationOverride)) {
                TLALogger.debug("ViewerVideoWebActivity::show: native - goViewerSceneFragment failed");
            } else {
                result = ShowType.FRAGMENT;
            }
        } else {
            try {
                Intent intent = new Intent(activity, ViewerVideoWebActivity.class);
                intent.setAction("android.intent.action.VIEW");
                intent.putExtra(paramsKey, params);
                Bundle animationBundle = null;
                // Above API 16 the options overload is used, with a null bundle when no view is
                // given.
                if (Build.VERSION.SDK_INT > 16) {
                    ActivityOptions options;
                    if (view != null) {
                        int width = view.getWidth();
                        int height = view.getHeight();
                        // The animation grows from the view's own bounds; for example, a 320x180
                        // thumbnail gives the rectangle 0,0,320,180.
                        options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, width, height);
                        animationBundle = options.toBundle();
                    }

                    activity.startActivity(intent, animationBundle);
                } else {
                    activity.startActivity(intent);
                }
            } catch (Throwable error) {
                TLALogger.error("ViewerVideoWebActivity::show: startActivity failed", error);
                // Returns null rather than ACTIVITY when the start throws.
                return result;
            }

            result = ShowType.ACTIVITY;
        }

        return result;
    }

    public ViewerVideoWebActivity() {
        super(ViewerVideoWebActivity.class, 2, MainActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // On failure the error is logged and params stays null for the fragment.
            this.params = (ParamsViewerObjectGeneric)this.getIntent().getParcelableExtra(paramsKey);
        } catch (Throwable error) {
            TLALogger.error("ViewerVideoWebActivity::onCreate: getParcelableExtra(params) failed", error);
        }

    }

    @Override
    protected void onNavigatorReady() {
        super.onNavigatorReady();


        if (!this.determineActionBarContainerView()) {
            goViewerSceneFragment(this, WebVideoFragment.class, this.params, 4, FragmentNavigator.TransitionAnimation.NONE);
        }

    }

    @SuppressWarnings("SameParameterValue")
    private static boolean goViewerSceneFragment(TLActivityBase activity, Class destFragmentClass, ParamsViewerObjectGeneric params, int navigatorParam, FragmentNavigator.TransitionAnimation transitionAnimationOverride) {
        // Flags: 32 is always set, and 2 is added when WebVideoFragment is already current. show
        // passes 0, giving 32 or 34; onNavigatorReady passes 4, giving 36 or 38.
        navigatorParam |= 32;
        if (destFragmentClass.isInstance(activity.getNavigator().getCurrentFragment())) {
            navigatorParam |= 2;
        }

        // Without an override the transition is GROW_CENTER.
        if (!activity.getNavigator()
            .go(destFragmentClass, navigatorParam, params, transitionAnimationOverride != null ? transitionAnimationOverride : FragmentNavigator.TransitionAnimation.GROW_CENTER)) {
            TLALogger.debug("ViewerVideoWebActivity::goViewerSceneFragment: go failed");
            return false;
        } else {
            return true;
        }
    }
}
