/*
 * Forwards a request completion to FragmentUserScenes.onRemovingChannelCompleted; the response
 * body is ignored and a null completion does nothing.
 */
package com.raldator.android.fragments;

import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class UserScenesCompletionCallback implements Sender
{
    final FragmentUserScenes scenes;

    UserScenesCompletionCallback(FragmentUserScenes scenes)
    {
        this.scenes = scenes;
    }

    @Override
    public void send(TLRequestCompletion completion, Response response)
    {
        if(completion != null)
        {
            FragmentUserScenes.onRemovingChannelCompleted(scenes, completion);
        }
    }
}
