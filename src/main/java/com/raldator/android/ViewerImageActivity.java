/*
 * Hosts the image viewer in its own activity: onCreate reads the ParamsViewerImage parcel from the
 * launching intent, and onNavigatorReady passes it to ImageViewerFragment.
 */
package com.raldator.android;

import android.os.Bundle;

import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.fragments.ImageViewerFragment;
import com.raldator.android.fragments.ParamsViewerImage;

public class ViewerImageActivity extends TLActivityBase {
    private ParamsViewerImage params;

    public ViewerImageActivity() {
        super(ViewerImageActivity.class, 0, MainActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // If the parcel can't be read, the error is logged and params stays null, which is
            // then passed on to the fragment.
            this.params = (ParamsViewerImage)this.getIntent().getParcelableExtra(paramsKey);
        } catch (Throwable error) {
            TLALogger.error("ViewerImageActivity::onCreate: getParcelableExtra(params) failed", error);
        }

    }

    @Override
    protected void onNavigatorReady() {
        super.onNavigatorReady();
        if (!this.determineActionBarContainerView()) {
            this.getNavigator()
                .go(ImageViewerFragment.class, 4, this.params, FragmentNavigator.TransitionAnimation.NONE);
        }

    }
}
