/*
 * Runs the YouTube search fragment's delayed search on the thread whose looper the handler is
 * bound to. A message whose what is MSG_SCHEDULE calls the owner's scheduleGettingItems, and any
 * other message falls through to the base Handler.
 */
package com.raldator.android.fragments;

import android.os.Handler;
import android.os.Message;

import com.raldator.android.common.root.TLALogger;

/**
 * A {@link Handler} that runs the delayed search of {@link YouTubeSearchFragment}.
 *
 * @see android.os.Handler
 * @see YouTubeSearchFragment#scheduleGettingItems()
 */
class FragmentYouTubeSearchDelayHandler extends Handler {
    private static final int MSG_SCHEDULE = 0x1;

    final YouTubeSearchFragment owner;

    FragmentYouTubeSearchDelayHandler(YouTubeSearchFragment owner) {
        // The no-argument Handler constructor binds to the looper of the constructing thread, so
        // this must be created on a thread that has a looper.
        super();

        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {

        TLALogger.debug("FragmentYouTubeSearch::mHandlerDelayed::handleMessage: msg=" + msg.what);

        boolean consumed = true;

        switch (msg.what) {
            case MSG_SCHEDULE:
                owner.scheduleGettingItems();
                break;

            default:
                consumed = false;
                break;
        }

        if (!consumed) {
            super.handleMessage(msg);
        }
    }
}
