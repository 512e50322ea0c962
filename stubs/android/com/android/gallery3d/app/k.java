// Stand-in for the app's range player in its copy of the Gallery2 movie player
// (com.android.gallery3d.app, no served artifact): plays only the part of the video from startMs to
// endMs (to the end when endMs is not after startMs).
package com.android.gallery3d.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class k extends d {

    private static final long CHECK_INTERVAL_MS = 50;

    private final int startMs;
    private final int endMs;

    // keeps playback inside the range while the player is resumed
    private final Runnable rangeCheck = new Runnable() {
        @Override
        public void run() {
            if (videoView.isPlaying()) {
                int current = videoView.getCurrentPosition();

                if (current < startMs) {
                    videoView.seekTo(startMs);
                } else if (endMs > startMs && current >= endMs) {
                    videoView.pause();
                    videoView.seekTo(startMs);
                    onCompletion();
                }
            }

            videoView.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    public k(View rootView, Activity activity, Uri videoUri, Bundle savedInstance, boolean canReplay, int startMs, int endMs) {
        super(rootView, activity, videoUri, savedInstance, canReplay);

        this.startMs = startMs;
        this.endMs = endMs;
    }

    @Override
    public void h() {
        if (position < startMs || (endMs > startMs && position >= endMs)) {
            position = startMs;
        }

        super.h();
        videoView.removeCallbacks(rangeCheck);
        videoView.post(rangeCheck);
    }

    @Override
    public void g() {
        videoView.removeCallbacks(rangeCheck);
        super.g();
    }

    @Override
    public void i() {
        videoView.removeCallbacks(rangeCheck);
        super.i();
    }

    @Override
    protected void onCompletion() {
        super.onCompletion();
        position = startMs;
    }
}
