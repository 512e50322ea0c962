// Stand-in for the app's video player activity in its copy of the Gallery2 code
// (com.android.gallery3d.app.MovieActivity, no served artifact), keeping the name its callers use:
// a(Context, Uri, orientation, canReplay, startMs) builds the intent; the activity plays the video
// full screen with the range player k, from startMs to the end.
package com.android.gallery3d.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

public class MovieActivity extends Activity {

    private static final String KEY_ORIENTATION = "android.intent.extra.screenOrientation";
    private static final String KEY_CAN_REPLAY = "can_replay";
    private static final String KEY_START = "start";

    /**
     * @param orientation an ActivityInfo.SCREEN_ORIENTATION_* value; -1 (unspecified) leaves it
     * @param canReplay false: the activity finishes when the video ends
     */
    public static Intent a(Context context, Uri uri, int orientation, boolean canReplay, long startMs) {
        final Intent intent = new Intent(context, MovieActivity.class);
        intent.setData(uri);
        intent.putExtra(KEY_ORIENTATION, orientation);
        intent.putExtra(KEY_CAN_REPLAY, canReplay);
        intent.putExtra(KEY_START, startMs);
        return intent;
    }

    private d player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final int orientation = intent.getIntExtra(KEY_ORIENTATION, -1);
        if (orientation != -1) setRequestedOrientation(orientation);

        final VideoView videoView = new VideoView(this);
        setContentView(videoView);
        player = new k(videoView, this, intent.getData(), savedInstanceState,
                intent.getBooleanExtra(KEY_CAN_REPLAY, true), (int) intent.getLongExtra(KEY_START, 0L), 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        player.h();
    }

    @Override
    protected void onPause() {
        player.g();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        player.i();
        super.onDestroy();
    }
}
