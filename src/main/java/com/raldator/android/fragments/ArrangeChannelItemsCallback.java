/*
 * Receives remote item-stream data for FragmentArrangeChannel, possibly more than once per
 * request. A call with a null code stores data but leaves the request running; a non-null code
 * ends it. Each call may rebuild the visual items and schedule building the item views. A finished
 * successful load schedules the next load on the fragment's handler.
 */
package com.raldator.android.fragments;

import android.os.Handler;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.TLApiRequestGetSceneStreamBase;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class ArrangeChannelItemsCallback implements Sender {

    ArrangeChannelItemsCallback(FragmentArrangeChannel aChannel) {
        channel = aChannel;
    }

    @Override
    public void send(TLRequestCompletion code, Response response) {
        TLALogger.debug("FragmentArrangeChannel::scheduleGettingItemsRemote::onData: completed code=" + code);

        // setItemsRemote reports whether the stored items changed enough to need a rebuild.
        boolean
            bReinit = channel.setItemsRemote(response);

        if (code != null) {
            channel.remoteRequestTask = null;

            // The load counts as successful whenever a complete result is held, even if this final
            // code is a failure.
            channel.remoteCompletion = Response.isComplete(channel.remoteResult) ? TLRequestCompletion.SUCCESS : code;

            bReinit = true;
        }

        if (bReinit) {
            channel.buildItemsVisual();
        }

        if (bReinit || code != null) {
            channel.scheduleBuildItemViews(!bReinit);
        }

        if (code != null) {
            TLALogger.debug("FragmentArrangeChannel::scheduleGettingItemsRemote::onData: now: c=" + code + " rc=" + channel.remoteCompletion + (Response.isComplete(channel.remoteResult) ? (" cnt=" + ((TLApiRequestGetSceneStreamBase.Response) channel.remoteResult.payload).mList.size() + " hm=" + ((TLApiRequestGetSceneStreamBase.Response) channel.remoteResult.payload).mHasMore) : " no data"));
        }

        // Only a finished load with a successful completion reschedules the next one.
        if (code != null && channel.remoteCompletion == TLRequestCompletion.SUCCESS) {
            Handler
                handler = channel.getHandler();

            // Drops any pending message 1 so that only one next load is queued.
            handler.removeMessages(1);

            // If the server reports more data, message 1 is posted at once with arg1 1; otherwise
            // it is posted after 900000 ms, which is 15 minutes.
            if (code == TLRequestCompletion.SUCCESS && ((TLApiRequestGetSceneStreamBase.Response) channel.remoteResult.payload).mHasMore) {
                handler.sendMessage(handler.obtainMessage(1, 1, 0));
            }
            else {
                handler.sendEmptyMessageDelayed(1, 900000L);
            }
        }
    }

    //[data]
    final FragmentArrangeChannel channel;
}
