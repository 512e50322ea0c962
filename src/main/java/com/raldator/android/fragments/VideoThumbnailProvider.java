/*
 * Avatar provider for a scene header. It takes the scene owner's avatar URLs in TLAvatarSize
 * declaration order, stops at the first non-empty one and loads it from the network through the
 * app's data provider. It reports itself enabled only while the fragment is activated.
 */
package com.raldator.android.fragments;

import com.raldator.common.protocol.TLAvatarSize;
import com.raldator.common.protocol.TLObjectGeneric;
import com.raldator.common.protocol.TLUser;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Sender;
import com.raldator.android.views.SceneItemHeaderStandalone;

class VideoThumbnailProvider implements SceneItemHeaderStandalone.AvatarProvider {

    final WebVideoFragment fragment;

    /*package*/ VideoThumbnailProvider(final WebVideoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public LoadResult requestAvatar(final TLObjectGeneric scene, final Sender sender) {
        LoadResult result = null;
        if(scene != null) {
            final TLUser owner = scene.getOwner();
            if(owner != null) {
                String url = null;
                // The loop breaks on the first non-empty URL. Otherwise url keeps the value looked
                // up for the last size.
                for (TLAvatarSize avsize : TLAvatarSize.values()) {
                    url = owner.mAvatarUrls.get(avsize);
                    if (!CommonUtils.isEmpty(url)) {
                        break;
                    }
                }
                if(url != null) {
                    result = fragment.getApp().getDataProvider().getBitmapFromNetwork(url, sender);
                }
            }
        }
        // A null scene, a null owner or a null URL produces a LoadResult built from two nulls, so
        // callers never receive null.
        if(result == null) {
            result = new LoadResult(null, null);
        }
        return result;
    }

    @Override
    public boolean isEnabled() {
        return fragment.isActivated();
    }
}
