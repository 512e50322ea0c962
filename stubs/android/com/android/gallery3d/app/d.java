// Stand-in for the app's copy of the Gallery2 movie player (com.android.gallery3d.app, no served
// artifact; the shape of AOSP MoviePlayer: h() = onResume, g() = onPause, i() = onDestroy), over
// Android's own VideoView with a MediaController.
package com.android.gallery3d.app;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

public class d implements MediaPlayer.OnCompletionListener {

    private static final String KEY_VIDEO_POSITION = "video-position";

    protected final VideoView videoView;
    private final Activity activity;
    private final boolean canReplay;

    // where playback resumes, in ms
    protected int position;

    /**
     * @param rootView the VideoView to play in
     * @param activity finished when playback ends and canReplay is false; may be null
     * @param savedInstance may hold the position to resume at; may be null
     */
    public d(View rootView, Activity activity, Uri videoUri, Bundle savedInstance, boolean canReplay) {
        this.videoView = (VideoView) rootView;
        this.activity = activity;
        this.canReplay = canReplay;

        if (savedInstance != null) {
            position = savedInstance.getInt(KEY_VIDEO_POSITION, 0);
        }

        MediaController controller = new MediaController(videoView.getContext());
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnCompletionListener(this);
        videoView.setVideoURI(videoUri);
    }

    /** Resumes playback (onResume). */
    public void h() {
        videoView.seekTo(position);
        videoView.start();
    }

    /** Pauses playback and keeps the position (onPause). */
    public void g() {
        position = videoView.getCurrentPosition();
        videoView.pause();
    }

    /** Stops playback and releases the player (onDestroy). */
    public void i() {
        videoView.stopPlayback();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onCompletion();
    }

    protected void onCompletion() {
        position = 0;

        if (!canReplay && activity != null) {
            activity.finish();
        }
    }
}
