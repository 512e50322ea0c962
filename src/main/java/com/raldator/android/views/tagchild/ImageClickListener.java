/*
 * Handles taps on an image tag's picture: only while the owner is activated, it opens the external
 * content URI when one is set, otherwise it shows the full image together with its thumbnail URI.
 */
package com.raldator.android.views.tagchild;

import android.view.View;

import com.raldator.common.root.CommonUtils;

class ImageClickListener implements View.OnClickListener {
    final TagChildLinkViewer2 owner;

    ImageClickListener(TagChildLinkViewer2 owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        if (owner.activated) {
            if (!CommonUtils.isEmpty(owner.tagView.mUriContentExternal)) {
                owner.showUri(owner.tagView.mUriContentExternal);
            } else {
                owner.setImageContent(owner.tagView.mUri, true, owner.tagView.mUriThumbnail, owner.getImageView());
            }
        }
    }
}
