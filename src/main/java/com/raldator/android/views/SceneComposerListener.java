/*
 * Forwards events from the read-only composer to the viewer's host. Tracker events carry the scene
 * UUID from getObjectBrief, which prefers the loaded scene over the initial brief. They are
 * skipped when there is no tracker or no brief. Editing callbacks are ignored because the viewer
 * sets the composer read-only when it attaches. Bubble closing, scene changes and view-state
 * changes all ask the host to refresh its nubbin display. Tapping the background logs a scene
 * click and ends the view through host.onDone.
 */
package com.raldator.android.views;

import android.view.View;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.data.ContentSourceType;
import com.raldator.android.data.LocalTag;
import com.raldator.android.fragments.HelperBackendLog;
import com.raldator.common.protocol.TLObjectBrief;

class SceneComposerListener implements ViewSceneComposer.Listener {
    final HelperViewSceneViewer owner;

    SceneComposerListener(HelperViewSceneViewer owner) {
        this.owner = owner;
    }

    /**
     * Ignored, since the composer here is read-only.
     */
    @Override
    public void onChooseNubbinRequested() {

    }

    @Override
    public void onBubbleViewCreated(View view) {
        // Bubble views get the app fonts as soon as they are created.
        owner.host.getApplication().applyAppFonts(view);
    }

    @Override
    public void onChooseContent(LocalTag.DesignType designType, ContentSourceType sourceType) {

    }

    @Override
    public void onChooseNubbin() {

    }

    @Override
    public void onVideoTrimRequested(String subject, long tagId, long positionMs) {

    }

    @Override
    public TLAApplication getApp() {
        return owner.host.getApplication();
    }

    @Override
    public PointResolver getPointResolver() {
        return owner.host.getPointResolver();
    }

    @Override
    public CustomViewChromeClient getChromeClient() {
        return owner.chromeClient;
    }

    @Override
    public void onImageContent(String mode, boolean loadScene, String objectUuid, ViewContentImage ocParams) {
        owner.host.openObjectView(mode, loadScene, objectUuid, ocParams);
    }

    @Override
    public void onPlayYouTubeVideo(String videoId) {
        owner.host.playYouTubeVideo(videoId);
    }

    @Override
    public void onShowUri(String uri) {
        owner.host.showUri(uri);
    }

    @Override
    public void onPlayVideoStream(String streamUri) {
        owner.host.playVideoStream(streamUri);
    }

    @Override
    public void onBubbleOpened() {
        HelperBackendLog tracker = owner.host.getTracker();
        if (tracker != null) {
            TLObjectBrief brief = owner.getObjectBrief();
            if (brief != null) {
                tracker.onTagBubbleShown(brief.mUuid, owner.getComposer().getBubbleTag(false));
            }
        }
    }

    @Override
    public void onContentChanging() {
        HelperBackendLog tracker = owner.host.getTracker();
        if (tracker != null) {
            TLObjectBrief brief = owner.getObjectBrief();
            if (brief != null) {
                tracker.onTagLinkClicked(brief.mUuid, owner.getComposer().getBubbleTag(false));
            }
        }
    }

    @Override
    public void onBubbleClosed() {
        HelperBackendLog tracker = owner.host.getTracker();
        if (tracker != null) {
            TLObjectBrief brief = owner.getObjectBrief();
            if (brief != null) {
                // No tag is passed when the bubble hides.
                tracker.onTagBubbleHidden(brief.mUuid, null);
            }
        }
        owner.host.notifyNubbinsChanged();
    }

    @Override
    public void onSceneChanged() {
        owner.host.notifyNubbinsChanged();
    }

    @Override
    public void onViewStateChanged() {
        HelperBackendLog tracker = owner.host.getTracker();
        if (tracker != null) {
            TLObjectBrief brief = owner.getObjectBrief();
            if (brief != null) {
                tracker.onSceneClicked(brief.mUuid);
            }
        }
        owner.host.notifyNubbinsChanged();
    }

    @Override
    public boolean isBubbleAllowed() {
        // Bubbles are always allowed in the viewer.
        return true;
    }

    @Override
    public void onTouchFinished() {

    }

    @Override
    public void onBackgroundTapped() {
        HelperBackendLog tracker = owner.host.getTracker();
        if (tracker != null) {
            TLObjectBrief brief = owner.getObjectBrief();
            if (brief != null) {
                tracker.onSceneClicked(brief.mUuid);
            }
        }

        // Same exit as tapping the placeholder.
        owner.host.onDone();
    }

    @Override
    public void onNubbinTapped(boolean loading) {
        // The host shows loading state while a tapped nubbin loads.
        owner.host.setLoading(loading);
    }
}
