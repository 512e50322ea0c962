/*
 * Forwards a click to its VideoRemoteViewer, which opens the inline player or the video's web
 * page.
 */
package com.raldator.android.views.tagchild;

import android.view.View;

class RemoteViewerClickListener implements View.OnClickListener {

    final VideoRemoteViewer owner;

    RemoteViewerClickListener(VideoRemoteViewer tagChild) {
        owner = tagChild;
    }

    @Override
    public void onClick(View view) {
        owner.openVideoPlayerInplace();
    }
}
