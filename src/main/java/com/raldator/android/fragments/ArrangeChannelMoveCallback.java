/*
 * Handles the reply to one move request in a ChannelApplier run. A complete move response counts
 * as one move and lets the task start its next step. A failure code or incomplete data ends the
 * whole operation instead.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.TLApiRequestMoveObjectsInChannel;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class ArrangeChannelMoveCallback implements Sender {
    ArrangeChannelMoveCallback(FragmentArrangeChannel.ChannelApplier aTask) {
        task = aTask;
    }

    @Override
    public void send(TLRequestCompletion code, Response response) {
        boolean
                bDone = false;

        // The request that led here has finished, so the task no longer holds it as pending.
        task.nextTask = null;

        // A missing code is treated as an internal error, so the operation ends rather than
        // counting a move.
        if (code == null) {
            code = TLRequestCompletion.ERROR_INTERNAL;
        }

        if (code != TLRequestCompletion.SUCCESS) {
            TLALogger.debug("FragmentArrangeChannel::TaskApply::mHandlerMove::onData: failed code=" + code);
        }
        else {
            Response
                    rsp = Response.castTo(TLApiRequestMoveObjectsInChannel.Response.class, response);

            if (!Response.isComplete(rsp)) {
                TLALogger.debug("FragmentArrangeChannel::TaskApply::mHandlerMove::onData: no response data");

                code = TLRequestCompletion.ERROR_INTERNAL;
            }
            else {
                bDone = true;

                ++task.movedCount;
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
