/*
 * Receives avatar load results for a SceneItemHeaderStandalone. Each response is applied to the
 * header through applyAvatarResult. Once a completion code arrives, the pending request reference
 * is dropped so that a later loadAvatar may start a new one.
 */
package com.raldator.android.views;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class AvatarDataListener implements Sender {

    final SceneItemHeaderStandalone owner;
    AvatarDataListener(SceneItemHeaderStandalone owner) {
        this.owner = owner;
    }

    @Override public void send(TLRequestCompletion completion, Response response) {
        final boolean success = owner.applyAvatarResult(response);
        if (completion != null) {
            owner.avatarRequest = null;
            // When no bitmap was applied, the given code is stored as the header's completion.
            // loadAvatar treats a stored failure code as final, and only updateAvatarView clears
            // ERROR_NETWORK. On success, applyAvatarResult has already set SUCCESS.
            if (!success) {
                owner.completion = completion;
            }

            if (completion != TLRequestCompletion.SUCCESS) {
                TLALogger.debug("HelperViewSceneItemHeaderStandalone::mHandlerAvatar::onData: [" + CommonUtils.describe(owner.object != null ? owner.object.getBrief() : (TLObjectBrief)null) + "] code=" + completion);
            }
        }
    }
}
