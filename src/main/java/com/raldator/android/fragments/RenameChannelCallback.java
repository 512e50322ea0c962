/*
 * Receives the result of a TLApiRequestRenameChannel request and hands the completion, the typed
 * payload and the requested name to FragmentUserScenes.onRenamingChannelCompleted; a null
 * completion is ignored.
 */
package com.raldator.android.fragments;

import com.raldator.common.protocol.TLApiRequestRenameChannel;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class RenameChannelCallback implements Sender
{
    final FragmentUserScenes scenes;
    /**
     * Requested new name, kept so the completion handler receives it along with the result.
     */
    final String channelName;

    RenameChannelCallback(FragmentUserScenes scenes, String name)
    {
        this.scenes = scenes;
        channelName = name;
    }

    @Override
    public void send(TLRequestCompletion completion, Response response)
    {
        if(completion != null)
        {
            Response<TLApiRequestRenameChannel.Response> result = Response.castTo(com.raldator.common.protocol.TLApiRequestRenameChannel.Response.class, response);
            FragmentUserScenes.onRenamingChannelCompleted(scenes, completion, (TLApiRequestRenameChannel.Response)Response.payloadOf(result), channelName);
        }
    }
}
