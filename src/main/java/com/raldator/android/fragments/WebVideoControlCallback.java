package com.raldator.android.fragments;

import com.raldator.android.TLActivityBase;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.views.ViewContentImage;
import com.raldator.android.views.VideoWebViewer;

/**
 * Bridges the video web viewer to its hosting fragment; sharing and URL-opening callbacks are
 * intentionally ignored here.
 */
class WebVideoControlCallback implements VideoWebViewer.Host {

    final WebVideoFragment fragment;

    WebVideoControlCallback(final WebVideoFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public TLAApplication getApp() {
        return fragment.getApp();
    }

    @Override
    public boolean isBusy(boolean resume) {
        // Counts the viewer as busy while data is loading or the progress overlay is visible, so
        // the two checks must stay in step.
        return fragment.isLoading(resume) || fragment.getRootLayout().getProgress().isShown();
    }

    @Override
    public void onShareUri(final String uri) {
    }

    @Override
    public void onOpenUrl(final String url) {
    }

    @Override
    public void onShareNotification(final String raldatorId, final boolean anonymous, final String thumbnailId, final ViewContentImage imgIcon) {
    }

    @Override
    public void showUri(final String text) {
        ((TLActivityBase)fragment.getAppActivity()).showUri(text);
    }

    @Override
    public void onHideFooter(final boolean v) {
        // The passed flag is ignored; the footer is always hidden, with animation requested.
        fragment.updateFooterVisibility(false, true);
    }

    @Override
    public void onResetFooter() {
        // Null lets the fragment choose the footer visibility itself instead of forcing it.
        fragment.updateFooterVisibility(null, true);
    }

    @Override
    public void onProgressChanged() {
        fragment.updateProgress();
    }

    @Override
    public boolean isActivated() {
        return fragment.isActivated();
    }

    @Override
    public void onTouchCountChanged() {
        // The menu is refreshed before the footer count so both reflect the same touch state.
        fragment.getAppActivity().invalidateMenu();
        fragment.updateFooterTouchCount();
    }

    @Override
    public void onFooterChanged() {
        fragment.updateFooter();
    }
}
