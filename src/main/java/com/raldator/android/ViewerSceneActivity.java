/*
 * Opens the native scene viewer and hosts it. The static show picks the route: it defers to
 * ViewerSceneWebActivity when the native viewer preference is off, navigates in place when already
 * inside this activity, and otherwise starts a new instance carrying the params in its intent. A
 * started instance reads the params in onCreate and opens ViewerSceneFragment when its navigator
 * is ready. Both paths go through goViewerSceneFragment, which sets navigator flags based on the
 * current fragment.
 */
package com.raldator.android;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.fragments.ParamsViewerObjectGeneric;
import com.raldator.android.fragments.ViewerSceneFragment;

public class ViewerSceneActivity extends TLActivityBase {
    private ParamsViewerObjectGeneric params;

    @TargetApi(16)
    public static ShowType show(TLActivityBase activity, ParamsViewerObjectGeneric params, FragmentNavigator.TransitionAnimation transitionAnimationOverride, View view) {
        // Stays null when nothing was shown: there is no activity, navigation failed, or the
        // activity start failed.
        ShowType result = null;

        if (activity == null) {
            TLALogger.debug("ViewerSceneActivity::show: no activity");
        } else if (!activity.getTLAApplication().getPrefs().isUseNativeSceneViewer()) {
            // ViewerSceneWebActivity.show sends native requests back here, so the preference alone
            // decides which viewer opens.
            result = ViewerSceneWebActivity.show(activity, params, transitionAnimationOverride, view);
        } else if (activity instanceof ViewerSceneActivity) {
            // Inside the viewer activity already, the fragment is swapped in place instead of
            // stacking another activity.
            if (!goViewerSceneFragment(activity, ViewerSceneFragment.class, params, 0, transitionAnimationOverride)) {
                TLALogger.debug("ViewerSceneActivity::show: native - goViewerSceneFragment failed");
            } else {
                result = ShowType.FRAGMENT;
            }
        } else {
            try {
                Intent intent = new Intent(activity, ViewerSceneActivity.class);
                intent.setAction("android.intent.action.VIEW");
                intent.putExtra(paramsKey, params);
                Bundle animationBundle = null;
                if (Build.VERSION.SDK_INT > 16) {
                    ActivityOptions options;
                    // With no source view, the options bundle stays null and the activity starts
                    // without a custom animation.
                    if (view != null) {
                        int width = view.getWidth();
                        int height = view.getHeight();
                        // Scales up from the source view's full bounds; for example, a 200x120
                        // view grows from its own 0,0,200,120 rectangle.
                        options = ActivityOptions.makeScaleUpAnimation(view,0,0,width,height);
                        animationBundle = options.toBundle();
                    }
                    activity.startActivity(intent, animationBundle);
                } else {
                    activity.startActivity(intent);
                }
            } catch (Throwable error) {
                TLALogger.error("ViewerSceneActivity::show: startActivity failed", error);
                // Returns null so that a failed start is not reported as ACTIVITY.
                return result;
            }

            result = ShowType.ACTIVITY;
        }

        return result;
    }

    public ViewerSceneActivity() {
        super(ViewerSceneActivity.class, 10, MainActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            this.params = (ParamsViewerObjectGeneric)this.getIntent().getParcelableExtra(paramsKey);
        } catch (Throwable error) {
            TLALogger.error("ViewerSceneActivity::onCreate: getParcelableExtra(params) failed", error);
        }

        this.setActionBarBackgroundResource(this.getThemeColor(R.attr.app_titlebar_background));
    }

    @Override
    protected void onNavigatorReady() {
        super.onNavigatorReady();
        if (!this.determineActionBarContainerView()) {
            goViewerSceneFragment(this, ViewerSceneFragment.class, this.params, 4, FragmentNavigator.TransitionAnimation.NONE);
        }

    }

    @SuppressWarnings("SameParameterValue")
    private static boolean goViewerSceneFragment(TLActivityBase activity, Class destFragmentClass, ParamsViewerObjectGeneric params, int navigatorParam, FragmentNavigator.TransitionAnimation transitionAnimationOverride) {
        // Bit 32 is always set, and bit 2 only when the current fragment is already of the
        // destination class. For example, show's 0 becomes 32 or 34, and onNavigatorReady's 4
        // becomes 36 or 38.
        navigatorParam |= 32;
        if (destFragmentClass.isInstance(activity.getNavigator().getCurrentFragment())) {
            navigatorParam |= 2;
        }

        // A null override falls back to GROW_CENTER.
        if (!activity.getNavigator()
            .go(destFragmentClass, navigatorParam, params, transitionAnimationOverride != null ? transitionAnimationOverride : FragmentNavigator.TransitionAnimation.GROW_CENTER)) {
            TLALogger.debug("ViewerSceneActivity::goViewerSceneFragment: go failed");
            return false;
        } else {
            return true;
        }
    }
}
