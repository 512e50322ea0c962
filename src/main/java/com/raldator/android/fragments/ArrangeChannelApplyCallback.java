/*
 * Handles the reply to one removal request in a ChannelApplier run. A complete SceneObjectResult
 * counts as one removal and lets the task start its next step. A failure code or incomplete data
 * ends the whole operation instead.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.SceneObjectResults;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class ArrangeChannelApplyCallback implements Sender {
    ArrangeChannelApplyCallback(FragmentArrangeChannel.ChannelApplier aTask) {
        task = aTask;
    }

    @Override
    public void send(TLRequestCompletion code, Response response) {
        boolean
            bDone = false;

        // The request that led here has finished, so the task no longer holds it as pending.
        task.nextTask = null;

        // A missing code is treated as an internal error, so the reply ends the operation rather
        // than counting a removal.
        if (code == null) {
            code = TLRequestCompletion.ERROR_INTERNAL;
        }

        if (code != TLRequestCompletion.SUCCESS) {
            TLALogger.debug("FragmentArrangeChannel::TaskApply::mHandlerRemove::onData: failed code=" + code);
        }
        else {
            Response
                    rsp = Response.castTo(SceneObjectResults.SceneObjectResult.class, response);

            if (!Response.isComplete(rsp)) {
                TLALogger.debug("FragmentArrangeChannel::TaskApply::mHandlerRemove::onData: no response data");

                code = TLRequestCompletion.ERROR_INTERNAL;
            }
            else {
                // Objects still listed in requested are only logged; the step still counts as
                // done.
                if (!((SceneObjectResults.SceneObjectResult) rsp.payload).requested.isEmpty()) {
                    TLALogger.debug("FragmentArrangeChannel::TaskApply::mHandlerRemove::onData: some object isn't there");
                }
                bDone = true;

                ++task.removedCount;
            }
        }

        // Any failure, including a success code with incomplete data, ends the operation with that
        // code and no message.
        if (!bDone) {
            task.finishOperation(code, null, true);
        }
        else if (task.nextTask == null) {
            task.doStartNext(true);
        }
    }

    //[data]
    final FragmentArrangeChannel.ChannelApplier task;
}
