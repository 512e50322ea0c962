package com.raldator.android.fragments;

import android.view.View;

/**
 * Forwards the click only while the entry is shown, not dismissed and has a callback, so stale or
 * hidden entries do nothing.
 */
class ConditionalClickListener implements View.OnClickListener {

    final DialogViewerImage.ImageViewerController owner;

    ConditionalClickListener(DialogViewerImage.ImageViewerController owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (this.owner.shown && !this.owner.dismissed && this.owner.callback != null) {
            this.owner.callback.onImageSelected(this.owner.params);
        }
    }
}
