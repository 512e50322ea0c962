/*
 * Sits between the data provider and a SceneImageLoader's callback. On the final call it clears
 * the loader's pending request, logs any code other than SUCCESS, and swaps in an empty-bitmap
 * response when the result is incomplete and the loader asked for a fallback. Intermediate calls
 * with a null code are forwarded unchanged.
 */
package com.raldator.android.fragments;

import static com.raldator.common.root.CommonUtils.describe;

import com.raldator.android.common.root.AppConstants;
import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class SceneImageCallback2 implements Sender {
    final SceneImageLoader host;

    SceneImageCallback2(SceneImageLoader host) {
        this.host = host;
    }

    @Override
    public void send(TLRequestCompletion code, Response response) {
        if (code != null) {
            host.pendingRequest = null;

            if (code != TLRequestCompletion.SUCCESS) {
                TLALogger.debug("ObjectGenericImageLoader::mImageHandler::onData: scene["
                    + describe(host.object.getBrief()) + "] sz=" + host.thumbnailSize + " code " + code
                    + " has.d=" + (Response.isComplete(response)));
            }

            if (!Response.isComplete(response) && host.useFallbackImage) {
                response = new Response(new ResourceMeta(), AppConstants.EMPTY_BITMAP);
            }
        }

        // After the loader's run has cleared the callback, results are dropped here.
        if (host.callback != null) {
            host.callback.send(code, response);
        }
    }
}
