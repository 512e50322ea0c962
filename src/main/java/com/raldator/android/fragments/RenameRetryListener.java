/*
 * Dialog button handler that re-runs FragmentUserScenes.renameChannel with the name and flag
 * captured at construction; the button index is not used.
 */
package com.raldator.android.fragments;

import android.content.DialogInterface;

import com.raldator.android.common.root.TLALogger;

class RenameRetryListener
    implements android.content.DialogInterface.OnClickListener
{

    final FragmentUserScenes scenes;
    final String channelName;
    final boolean retry;

    RenameRetryListener(FragmentUserScenes fragment, String s, boolean flag)
    {
        scenes = fragment;
        channelName = s;
        retry = flag;
    }

    @Override
    public void onClick(DialogInterface dialog, int i)
    {
        TLALogger.debug("FragmentUserScenes::onRenamigChannelCompleted::onClick: retry");
        // Passes the stored flag unchanged, so the retry repeats the original call's arguments.
        FragmentUserScenes.renameChannel(scenes, channelName, retry);
    }
}
