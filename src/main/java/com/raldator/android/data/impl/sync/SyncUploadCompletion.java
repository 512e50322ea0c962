package com.raldator.android.data.impl.sync;

import com.raldator.android.data.LocalScene;
import com.raldator.android.data.impl.DbLocalDataImpl;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

/**
 * Back-to-edit task that drops the scene from the config when finished.
 */
/*package-visible*/class SyncUploadCompletion extends BackToEditTask {
    final SyncPropertyConfig config;

    SyncUploadCompletion(
            SyncPropertyConfig config,
            SyncManagerImpl2 manager,
            DbLocalDataImpl db,
            Sender sender,
            TLObjectBrief sceneBrief) {
        super(manager, db, sender, sceneBrief);
        this.config = config;
    }

    @Override
    protected void onFinished(Sender sender, TLObjectBrief sceneBrief, LocalScene scene) {
        // clear the editor reference
        config.sceneEditor = null;
        if (scene != null) {
            // Only a found scene is dropped from the config, and it is matched by object, not by
            // uuid.
            config.removeUpstreamScene(null, null, scene);
        }
        // notify "back2edit" caller
        if (sender != null) {
            // remember the scene's account under its local uuid
            if (scene != null) {
                config.manager.context.putPreference(sceneBrief.mUuidLocal, scene.account);
            }
            // notify success
            sender.send(TLRequestCompletion.SUCCESS, new Response(new ResourceMeta(), sceneBrief));
        }
    }
}
