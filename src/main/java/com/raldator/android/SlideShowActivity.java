/*
 * Shows a slideshow in its own activity. createIntent packs the FragmentSlideShow parameters into
 * a VIEW intent, onCreate reads them back, and onNavigatorReady opens FragmentSlideShow with them.
 */
package com.raldator.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.fragments.FragmentSlideShow;

public class SlideShowActivity extends TLActivityBase {
    private FragmentSlideShow.Params params;

    public static Intent createIntent(Context context, FragmentSlideShow.Params params) {
        Intent intent = new Intent(context, SlideShowActivity.class);
        intent.setAction("android.intent.action.VIEW");
        // putExtra returns the same Intent, so the prepared intent is what gets returned.
        return intent.putExtra(paramsKey, params);
    }

    public SlideShowActivity() {
        super(SlideShowActivity.class, 10, MainActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // If the read fails, the error is logged and params stays null; the fragment is still
            // opened, with null params.
            params = (FragmentSlideShow.Params)getIntent().getParcelableExtra(paramsKey);
        } catch (Throwable error) {
            TLALogger.error("SlideShowActivity::onCreate: getParcelableExtra(params) failed", error);
        }

        setActionBarBackgroundResource(getThemeColor(R.attr.app_titlebar_background));
    }

    @Override
    protected void onNavigatorReady() {
        super.onNavigatorReady();

        // Navigates only when determineActionBarContainerView returns false.
        if (!determineActionBarContainerView()) {
            getNavigator()
                .go(FragmentSlideShow.class, 4, params, FragmentNavigator.TransitionAnimation.NONE);
        }

    }
}
