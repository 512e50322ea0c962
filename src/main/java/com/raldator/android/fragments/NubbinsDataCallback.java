/*
 * Receives item-list responses for FragmentUserNubbins. Each delivery is stored through setItems.
 * A non-null code ends the request: it clears pendingRequest, records the completion and forces a
 * refresh of items and views. After a successful end, message 3 is queued so the list is fetched
 * again later.
 */
package com.raldator.android.fragments;

import android.os.Handler;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class NubbinsDataCallback implements Sender {
    final FragmentUserNubbins owner;

    NubbinsDataCallback(FragmentUserNubbins owner) {
        this.owner = owner;
    }

    @Override
    public void send(TLRequestCompletion code, Response payload) {
        TLALogger.debug("FragmentUserNubbins::scheduleGettingItems::onData: completed code=" + code);

        boolean itemsChanged = owner.setItems(payload);
        if (code != null) {
            owner.pendingRequest = null;
            // A complete stored result counts as SUCCESS whatever code arrived; otherwise the code
            // that arrived is kept.
            owner.completion = (Response.isComplete(owner.itemsResult)) ? TLRequestCompletion.SUCCESS : code;
            itemsChanged = true;
        }

        if (itemsChanged || code != null) {
            owner.refreshItemsAndViews(true);
        }

        if (code != null) {
            if (owner.completion == TLRequestCompletion.SUCCESS) {
                // refresh the items again in 15 minutes
                Handler handler = owner.getHandler();
                handler.removeMessages(3);
                // 15 * 60 * 1000 = 900000 ms. Removing any queued message 3 first leaves only one
                // pending refetch.
                handler.sendEmptyMessageDelayed(3, 15 * 60 * 1000L);
            }
        }
    }
}
