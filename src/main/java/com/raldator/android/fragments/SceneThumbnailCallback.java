/*
 * Receives thumbnail data for one scene item at one requested size. Each delivery goes to the
 * item's setThumbnail. When the request ends with a non-null code, the item's imageTask is
 * cleared, the size is recorded, and scheduleImages is called. In update-all mode, completion also
 * sets loadCompletion and refreshes the whole list. Otherwise only this item is updated, and only
 * when its thumbnail changed.
 */
package com.raldator.android.fragments;

import com.raldator.common.protocol.TLThumbnailSize;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class SceneThumbnailCallback implements Sender {
    final FragmentUserScenes scenes;
    final FragmentUserScenes.SceneItem item;
    final TLThumbnailSize size;
    final boolean refresh;

    SceneThumbnailCallback(FragmentUserScenes scenes, FragmentUserScenes.SceneItem item, TLThumbnailSize size, boolean updateAll) {
        this.scenes = scenes;
        this.item = item;
        this.size = size;
        this.refresh = updateAll;
    }

    @Override
    public void send(TLRequestCompletion code, Response payload) {
        boolean needsRefresh = false;
        boolean refreshAll = refresh;
        if (item.setThumbnail(payload, size)) {
            needsRefresh = true;
        }
        if (code != null) {
            item.imageTask = null;
            item.sizeRequested = size;
            boolean complete;
            if (refreshAll) {
                // A present image counts as SUCCESS whatever code arrived; without an image the
                // code itself is stored.
                complete = (item.image != null);
                if (complete) {
                    item.loadCompletion = TLRequestCompletion.SUCCESS;
                } else {
                    item.loadCompletion = code;
                }
                needsRefresh = true;
            }
            // Called on every completion, in either mode, after the item's task and size are
            // recorded.
            scenes.scheduleImages();
        }

        if (needsRefresh) {
            if (refreshAll) {
                scenes.refreshAll();
            } else {
                FragmentUserScenes.updateSeenItem(scenes, item);
            }
        }
    }
}
