/*
 * Dispatches FragmentUserNubbins messages: what 3 schedules an item fetch, 5 calls
 * refreshAll(false) and 6 calls buildItemViews(false); any other code falls through to Handler's
 * default handling.
 */
package com.raldator.android.fragments;

import android.os.Handler;
import android.os.Message;

class NubbinsMessageHandler extends Handler {
    final FragmentUserNubbins owner;

    NubbinsMessageHandler(FragmentUserNubbins owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        boolean processed = true;
        switch (msg.what) {
            case 3: {
                // A non-zero arg1 becomes true. Messages sent with sendEmptyMessageDelayed carry
                // arg1 0, so the timed refetch passes false.
                owner.scheduleGettingItems(false, (msg.arg1 != 0));
            } break;
            case 5: {
                owner.refreshAll(false);
            } break;
            case 6: {
                owner.buildItemViews(false);
            } break;
            default:
                processed = false;
        }
        if (!processed) {
            super.handleMessage(msg);
        }
    }
}
