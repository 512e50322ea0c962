package com.raldator.android.views;

import android.view.View;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.data.ContentSourceType;
import com.raldator.android.data.LocalTag;
import com.raldator.android.fragments.HelperBackendLog;
import com.raldator.common.protocol.TLObjectBrief;

/**
 * Wires composer events to the host; this viewer is read-only, so the edit callbacks do nothing.
 */
class SceneComposerListener implements ViewSceneComposer.Listener {
    final HelperViewSceneViewer owner;

    SceneComposerListener(HelperViewSceneViewer owner) {
        this.owner = owner;
    }

    @Override
    public void onEditStarted() {

    }

    @Override
    public void onViewAttached(View view) {
        owner.host.getApplication().applyAppFonts(view);
    }

    @Override
    public void onTagCreated(LocalTag.DesignType designType, ContentSourceType sourceType) {

    }

    @Override
    public void onEditFinished() {

    }

    @Override
    public void onTagMoved(String subject, long tagId, long positionMs) {

    }

    @Override
    public TLAApplication getApplication() {
        return owner.host.getApplication();
    }

    @Override
    public PointResolver getPointResolver() {
        return owner.host.getPointResolver();
    }

    @Override
    public ViewContext getViewContext() {
        return owner.viewContext;
    }

    @Override
    public void openObjectView(String mode, boolean loadScene, String objectUuid, ViewContentImage ocParams) {
        owner.host.openObjectView(mode, loadScene, objectUuid, ocParams);
    }

    @Override
    public void showError(String messageText) {
        owner.host.showError(messageText);
    }

    @Override
    public void showMessage(String messageText) {
        owner.host.showMessage(messageText);
    }

    @Override
    public void navigateTo(String title) {
        owner.host.navigateTo(title);
    }

    @Override
    public void onTagBubbleShown() {
        // Tracking needs both a tracker and a brief; a missing one skips the log but the host is
        // still notified.
        HelperBackendLog tracker = owner.host.getTracker();
        if (tracker != null) {
            TLObjectBrief brief = owner.getObjectBrief();
            if (brief != null) {
                tracker.onTagBubbleShown(brief.mUuid, owner.getComposer().getSelectedTag(false));
            }
        }
    }

    @Override
    public void onTagLinkClicked() {
        HelperBackendLog tracker = owner.host.getTracker();
        if (tracker != null) {
            TLObjectBrief brief = owner.getObjectBrief();
            if (brief != null) {
                tracker.onTagLinkClicked(brief.mUuid, owner.getComposer().getSelectedTag(false));
            }
        }
    }

    @Override
    public void onTagBubbleHidden() {
        HelperBackendLog tracker = owner.host.getTracker();
        if (tracker != null) {
            TLObjectBrief brief = owner.getObjectBrief();
            if (brief != null) {
                tracker.onTagBubbleHidden(brief.mUuid, null);
            }
        }
        owner.host.notifyNubbinsChanged();
    }

    @Override
    public void onNubbinsEdited() {
        owner.host.notifyNubbinsChanged();
    }

    @Override
    public void onSceneTapped() {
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
    public boolean isEditable() {
        // Always reports true, even though attachView set the composer to read-only.
        return true;
    }

    @Override
    public void onTouchEnded() {

    }

    @Override
    public void onGestureEnded() {
        HelperBackendLog tracker = owner.host.getTracker();
        if (tracker != null) {
            TLObjectBrief brief = owner.getObjectBrief();
            if (brief != null) {
                tracker.onSceneClicked(brief.mUuid);
            }
        }

        owner.host.onDone();
    }

    @Override
    public void setLoading(boolean loading) {
        owner.host.setLoading(loading);
    }
}
