/*
 * Completion sender for WebVideoFragment's remote video request. It stores the response, records
 * the completion code, clears remoteCall and then calls onGettingRemoteVideoCompleted.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class VideoDataCallback implements Sender {
    final WebVideoFragment fragment;

    VideoDataCallback(final WebVideoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void send(final TLRequestCompletion completion, final Response response) {
        // A null completion is ignored, which leaves remoteCall set and the stored data unchanged.
        if(completion != null) {
            // Data is stored before remoteCall is cleared, so onGettingRemoteVideoCompleted sees both the
            // response and an idle call state.
            fragment.setRemoteVideoData(response);

            TLALogger.debug("FragmentWebVideo::scheduleGettingRemoteVideo::onData: code="+completion);
            fragment.remoteCompletion = completion;
            fragment.remoteCall = null;
            fragment.onGettingRemoteVideoCompleted();
        }
    }
}
