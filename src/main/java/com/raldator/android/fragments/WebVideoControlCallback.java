package com.raldator.android.fragments;

import com.raldator.android.TLActivityBase;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.views.ViewContentImage;
import com.raldator.android.views.VideoWebViewer;

/**
 * Bridges the video web viewer to its hosting fragment; video-playing and object-view callbacks
 * are intentionally ignored here.
 */
class WebVideoControlCallback implements VideoWebViewer.Host {

    final WebVideoFragment fragment;

    WebVideoControlCallback(final WebVideoFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public TLAApplication getApplication() {
        return fragment.getApp();
    }

    @Override
    public boolean handleTouch(boolean resume) {
        // Counts the viewer as busy while tasks may run or the progress overlay is spinning, so
        // the two checks must stay in step.
        return fragment.canRunTasks(resume) || fragment.getRootLayout().getProgress().isRunning();
    }

    @Override
    public void playYouTubeVideo(final String videoId) {
    }

    @Override
    public void playVideoStream(final String url) {
    }

    @Override
    public void openObjectView(final String raldatorId, final boolean anonymous, final String thumbnailId, final ViewContentImage imgIcon) {
    }

    @Override
    public void showUri(final String uri) {
        ((TLActivityBase)fragment.getAppActivity()).showUri(uri);
    }

    @Override
    public void setLoading(final boolean v) {
        // The passed flag is ignored; the footer is always hidden, with animation requested.
        fragment.updateFooterVisibility(false, true);
    }

    @Override
    public void onDone() {
        // Null lets the fragment choose the footer visibility itself instead of forcing it.
        fragment.updateFooterVisibility(null, true);
    }

    @Override
    public void dismiss() {
        fragment.updateProgress();
    }

    @Override
    public boolean isActivated() {
        return fragment.isActivated();
    }

    @Override
    public void onAttrsChanged() {
        // The menu is refreshed before the footer count so both reflect the same touch state.
        fragment.getAppActivity().supportInvalidateOptionsMenu();
        fragment.updateFooterTouchCount();
    }

    @Override
    public void onObjectChanged() {
        fragment.updateFooter();
    }
}
