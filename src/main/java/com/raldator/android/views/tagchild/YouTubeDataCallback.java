/*
 * Receives the results of the request started by loadVideoData and applies them to its
 * YouTubeBase.
 */
package com.raldator.android.views.tagchild;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class YouTubeDataCallback implements Sender {

    final YouTubeBase owner;

    YouTubeDataCallback(YouTubeBase youTubeBase) {
        this.owner = youTubeBase;
    }

    /**
     * Each delivery is offered to setVideoData. A non-null completion code ends the request and
     * clears videoRequest, so loadVideoData can start another. For example, an unchanged payload
     * with a null code causes no redraw.
     */
    @Override
    public void send(TLRequestCompletion code, Response data) {
        boolean changed = owner.setVideoData(data);

        if (code != null) {
            TLALogger.debug("TagChildYouTubeBase::[" + getClass() + "]::scheduleGettingVideoData::onData: code=" + code
                    + " has.data=" + Response.isComplete(owner.videoData));

            owner.videoRequest = null;
        }

        // a finished request also refreshes the view, so its progress state is updated
        if (changed || code != null) {
            owner.updateView(true);
        }
    }
}
