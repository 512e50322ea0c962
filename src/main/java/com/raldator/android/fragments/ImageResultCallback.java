/*
 * Sender adapter for image loads: each response passed to send is wrapped as a ScaledBitmap
 * response at scale 1.0 and handed on to the wrapped callback with the same completion code. A
 * delivery that has no final code is passed on the same way.
 */
package com.raldator.android.fragments;

import com.raldator.android.data.ScaledBitmap;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class ImageResultCallback implements Sender {
    final UserNubbinsListListener owner;
    final Sender callback;

    ImageResultCallback(UserNubbinsListListener owner, Sender callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void send(TLRequestCompletion completion, Response payload) {
        Response<ScaledBitmap> res = ScaledBitmap.withScale(payload, 1.0f);     // assume 100%
        callback.send(completion, res);
    }
}
