/*
 * Handles the reply to a scene-stream request made for the fragment. On a completed reply it
 * clears the fragment's pending add-scene task, takes the first TLScene from the returned list,
 * refreshes the fragment and, if a scene was found, opens it in the object viewer. A failed reply,
 * an empty list and a list without any TLScene each end with a debug log and no viewer.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.TLApiRequestGetSceneStreamBase;
import com.raldator.common.protocol.TLObjectGeneric;
import com.raldator.common.protocol.TLScene;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

import java.util.Iterator;

class LastSceneCallback implements Sender
{
    /**
     * Fragment that owns the pending add-scene task and receives the refresh and viewer calls.
     */
    final FragmentUserScenes scenes;

    LastSceneCallback(FragmentUserScenes fragment)
    {
        this.scenes = fragment;
    }

    @Override
    public void send(TLRequestCompletion completion, Response response)
    {
        // With a null completion the call does nothing at all, and addSceneTask stays set.
        if(completion != null)
        {
            // Cleared before the result is inspected, so it is reset on failure as well as on
            // success.
            scenes.addSceneTask = null;
            Response<TLApiRequestGetSceneStreamBase.Response> result = Response.castTo(com.raldator.common.protocol.TLApiRequestGetSceneStreamBase.Response.class, response);
            TLScene scene;
            if(!Response.isComplete(result))
            {
                TLALogger.debug((new StringBuilder()).append("FragmentUserScenes::scheduleAddingLastSceneToChannel::onData: failed - code=").append(completion).toString());
                scene = null;
            } else
            if(!((TLApiRequestGetSceneStreamBase.Response)result.payload).mList.isEmpty())
            {
                // Scans in list order and stops at the first TLScene, skipping other
                // TLObjectGeneric kinds; for a list [brief, scene A, scene B], scene A is chosen.
                Iterator iterator = ((TLApiRequestGetSceneStreamBase.Response)result.payload).mList.iterator();
                do
                {
                    if(!iterator.hasNext())
                    {
                        scene = null;
                        break;
                    }
                    TLObjectGeneric object = (TLObjectGeneric)iterator.next();
                    if(!(object instanceof TLScene))
                        continue;
                    scene = (TLScene)object;
                    break;
                } while(true);
                if(scene == null)
                    TLALogger.debug((new StringBuilder()).append("FragmentUserScenes::scheduleAddingLastSceneToChannel::onData: no scene - code=").append(completion).append(" cnt=").append(((TLApiRequestGetSceneStreamBase.Response)result.payload).mList.size()).toString());
            } else
            {
                TLALogger.debug((new StringBuilder()).append("FragmentUserScenes::scheduleAddingLastSceneToChannel::onData: no object - code=").append(completion).toString());
                scene = null;
            }
            // Runs for every completed reply, whether or not a scene was found, and always before
            // the viewer is opened.
            scenes.refreshIfActivated();
            if(scene != null)
            {
                TLALogger.debug((new StringBuilder()).append("FragmentUserScenes::scheduleAddingLastSceneToChannel::onData: got scene: ").append(CommonUtils.describe(scene.mBrief)).toString());
                FragmentUserScenes.openObjectViewer(scenes, scene, true, null, null);
            }
        }
    }
}
