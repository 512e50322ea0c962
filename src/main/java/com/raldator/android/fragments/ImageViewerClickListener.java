/*
 * On a click in the image viewer, logs the current size of the controller's scene composer and
 * then resets the controller's effect.
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.common.root.TLALogger;
import com.raldator.android.views.ViewSceneComposer;

class ImageViewerClickListener implements View.OnClickListener {
    final DialogViewerImage.ImageViewerController controller;

    ImageViewerClickListener(DialogViewerImage.ImageViewerController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        ViewSceneComposer scene = controller.getSceneComposer();

        TLALogger.debug("DialogViewerImage::Controller::onSizeChanged: sz:("
            + scene.getWidth() + ", " + scene.getHeight() + ")"
        );

        controller.resetEffect();
    }
}
