/*
 * Opens the web-based scene viewer and hosts it, following the same pattern as ViewerSceneActivity
 * with FragmentWebScene as the destination. The static show defers to ViewerSceneActivity when the
 * native viewer preference is on, navigates in place when already inside this activity, and
 * otherwise starts a new instance with the params in its intent. The new instance reads them in
 * onCreate and opens FragmentWebScene once its navigator is ready.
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
import com.raldator.android.fragments.FragmentWebScene;
import com.raldator.android.fragments.ParamsViewerObjectGeneric;

public class ViewerSceneWebActivity extends TLActivityBase {
    private ParamsViewerObjectGeneric params;

    @TargetApi(16)
    public static ShowType show(TLActivityBase activity, ParamsViewerObjectGeneric params, FragmentNavigator.TransitionAnimation transitionAnimationOverride, View view) {
        // A null return means nothing was shown.
        ShowType result = null;

        if (activity == null) {
            TLALogger.debug("ViewerSceneWebActivity::show: no activity");
        } else if (activity.getTLAApplication().getPrefs().isUseNativeSceneViewer()) {
            // Native requests are forwarded, and the native show sends non-native ones back, so
            // the preference decides which viewer opens.
            result = ViewerSceneActivity.show(activity, params, transitionAnimationOverride, view);
        } else if (activity instanceof ViewerSceneWebActivity) {
            // Inside this activity the fragment is replaced in place, with no new activity.
            if (!goViewerSceneFragment(activity, FragmentWebScene.class, params, 0, transitionAnimationOverride)) {
                TLALogger.debug("ViewerSceneWebActivity::show: native - goViewerSceneFragment failed");
            } else {
                result = ShowType.FRAGMENT;
            }
        } else {
            try {
                Intent intent = new Intent(activity, ViewerSceneWebActivity.class);
                intent.setAction("android.intent.action.VIEW");
                intent.putExtra(paramsKey, params);
                Bundle animationBundle = null;
                // An options bundle is passed to startActivity only on API levels above 16; older
                // levels use the plain call.
                if (Build.VERSION.SDK_INT > 16) {
                    ActivityOptions options;
                    if (view != null) {
                        int width = view.getWidth();
                        int height = view.getHeight();
                        // The scale-up starts from the whole source view: origin 0,0 with its
                        // current width and height.
                        options = ActivityOptions.makeScaleUpAnimation(view,0,0,width,height);
                        animationBundle = options.toBundle();
                    }

                    activity.startActivity(intent, animationBundle);
                } else {
                    activity.startActivity(intent);
                }
            } catch (Throwable error) {
                TLALogger.error("ViewerSceneWebActivity::show: startActivity failed", error);
                // A failed start returns null instead of ACTIVITY.
                return result;
            }

            result = ShowType.ACTIVITY;
        }

        return result;
    }

    public ViewerSceneWebActivity() {
        super(ViewerSceneWebActivity.class, 2, MainActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            params = (ParamsViewerObjectGeneric)getIntent().getParcelableExtra(paramsKey);
        } catch (Throwable error) {
            TLALogger.error("ViewerSceneWebActivity::onCreate: getParcelableExtra(params) failed", error);
        }

    }

    @Override
    protected void onNavigatorReady() {
        super.onNavigatorReady();


        if (!this.determineActionBarContainerView()) {
            goViewerSceneFragment(this, FragmentWebScene.class, this.params, 4, FragmentNavigator.TransitionAnimation.NONE);
        }

    }

    @SuppressWarnings("SameParameterValue")
    private static boolean goViewerSceneFragment(TLActivityBase activity, Class destFragmentClass, ParamsViewerObjectGeneric params, int navigatorParam, FragmentNavigator.TransitionAnimation transitionAnimationOverride) {
        // Always ORs in 32, plus 2 when FragmentWebScene is already current. onNavigatorReady's 4
        // thus becomes 36, or 38 if that fragment is already on top.
        navigatorParam |= 32;
        if (destFragmentClass.isInstance(activity.getNavigator().getCurrentFragment())) {
            navigatorParam |= 2;
        }

        // GROW_CENTER is used unless an override is given.
        if (!activity.getNavigator()
            .go(destFragmentClass, navigatorParam, params, transitionAnimationOverride != null ? transitionAnimationOverride : FragmentNavigator.TransitionAnimation.GROW_CENTER)) {
            TLALogger.debug("ViewerSceneWebActivity::goViewerSceneFragment: go failed");
            return false;
        } else {
            return true;
        }
    }
}
