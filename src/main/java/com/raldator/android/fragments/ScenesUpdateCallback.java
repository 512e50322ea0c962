/*
 * Completion handler for the channel permissions request. Deliveries with a null code are ignored.
 * On completion it clears channelPermsTask, passes the payload to setPermissionsData, and calls
 * refreshIfActivated.
 */
package com.raldator.android.fragments;

import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class ScenesUpdateCallback implements Sender {
    final FragmentUserScenes owner;

    ScenesUpdateCallback(FragmentUserScenes owner) {
        this.owner = owner;
    }

    @Override
    public void send(TLRequestCompletion code, Response payload) {
        if (code != null) {
            owner.channelPermsTask = null;

            FragmentUserScenes.setPermissionsData(owner, payload);
            owner.refreshIfActivated();
        }
    }
}
