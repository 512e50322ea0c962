// Stand-in for the app's video trimmer in its copy of the Gallery2 code
// (com.android.gallery3d.app.TrimVideo, no served artifact), keeping the names its callers use:
// a(Context, Uri, minMs, maxMs, startMs, endMs) builds the intent; the activity plays the video,
// lets the user mark the start and the end of the part to keep, and returns the video's uri with
// that range; a/b/c(Intent, default) read the start, the end and the video's duration back (ms).
package com.android.gallery3d.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

public class TrimVideo extends Activity {

    private static final String KEY_MIN = "trim_min";
    private static final String KEY_MAX = "trim_max";
    private static final String KEY_START = "trim_start";
    private static final String KEY_END = "trim_end";
    private static final String KEY_DURATION = "duration";

    /**
     * @param minMs shortest part to keep
     * @param maxMs longest part to keep; 0 for no limit
     * @param startMs, endMs the part selected at first; the whole video (up to maxMs) when endMs
     *        is not after startMs
     */
    public static Intent a(Context context, Uri uri, long minMs, long maxMs, long startMs, long endMs) {
        final Intent intent = new Intent(context, TrimVideo.class);
        intent.setData(uri);
        intent.putExtra(KEY_MIN, minMs);
        intent.putExtra(KEY_MAX, maxMs);
        intent.putExtra(KEY_START, startMs);
        intent.putExtra(KEY_END, endMs);
        return intent;
    }

    /** The start of the part kept, in ms. */
    public static long a(Intent result, long defaultValue) {
        return result.getLongExtra(KEY_START, defaultValue);
    }

    /** The end of the part kept, in ms. */
    public static long b(Intent result, long defaultValue) {
        return result.getLongExtra(KEY_END, defaultValue);
    }

    /** The duration of the whole video, in ms. */
    public static long c(Intent result, long defaultValue) {
        return result.getLongExtra(KEY_DURATION, defaultValue);
    }

    private VideoView videoView;
    private TextView rangeView;
    private long minMs;
    private long maxMs;
    private long startMs;
    private long endMs;
    private long durationMs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (state != null) {
            minMs = state.getLong(KEY_MIN);
            maxMs = state.getLong(KEY_MAX);
            startMs = state.getLong(KEY_START);
            endMs = state.getLong(KEY_END);
        }

        videoView = new VideoView(this);
        rangeView = new TextView(this);
        final LinearLayout buttons = new LinearLayout(this);
        buttons.addView(button("Start", new View.OnClickListener() {
            public void onClick(View v) {
                startMs = videoView.getCurrentPosition();
                if (endMs <= startMs) endMs = limitEnd(durationMs);
                showRange();
            }
        }));
        buttons.addView(button("End", new View.OnClickListener() {
            public void onClick(View v) {
                endMs = videoView.getCurrentPosition();
                showRange();
            }
        }));
        buttons.addView(button("Done", new View.OnClickListener() {
            public void onClick(View v) {
                done();
            }
        }));

        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(videoView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(rangeView);
        root.addView(buttons);
        setContentView(root);

        final MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                durationMs = mp.getDuration();
                if (endMs <= startMs) endMs = limitEnd(durationMs);
                videoView.seekTo((int) startMs);
                showRange();
            }
        });
        videoView.setVideoURI(getIntent().getData());
        showRange();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.start();
    }

    @Override
    protected void onPause() {
        videoView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        videoView.stopPlayback();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_MIN, minMs);
        outState.putLong(KEY_MAX, maxMs);
        outState.putLong(KEY_START, startMs);
        outState.putLong(KEY_END, endMs);
    }

    private Button button(String text, View.OnClickListener listener) {
        final Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    // the end of a part from startMs that is as long as allowed
    private long limitEnd(long end) {
        return maxMs > 0 && end - startMs > maxMs ? startMs + maxMs : end;
    }

    private void showRange() {
        rangeView.setText(startMs + " - " + endMs + " ms");
    }

    private void done() {
        final long length = endMs - startMs;
        if (length <= 0 || length < minMs || (maxMs > 0 && length > maxMs)) {
            Toast.makeText(this, "Choose between " + minMs + " and " + (maxMs > 0 ? maxMs + " ms" : "any length"), Toast.LENGTH_SHORT).show();
            return;
        }
        final Intent result = new Intent();
        result.setData(getIntent().getData());
        result.putExtra(KEY_START, startMs);
        result.putExtra(KEY_END, endMs);
        result.putExtra(KEY_DURATION, durationMs);
        setResult(RESULT_OK, result);
        finish();
    }
}
