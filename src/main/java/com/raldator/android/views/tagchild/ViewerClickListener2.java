/*
 * Handles a tap on the viewer's content. The tag's stored link is normalized and, if not empty,
 * IMAGE links open as image content in the viewer's image holder and all others as a URI. The type
 * is fixed at construction rather than taken from Open Graph data.
 */
package com.raldator.android.views.tagchild;

import android.text.TextUtils;
import android.view.View;

import com.raldator.common.protocol.TLOpenGraphInfo;

class ViewerClickListener2 implements View.OnClickListener {

    final TagChildLinkViewer viewer;

    ViewerClickListener2(TagChildLinkViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void onClick(View v) {
        String url = TagChildLinkBase.normalizeUrl(viewer.getNubbinTag().link);

        if (!TextUtils.isEmpty(url)) {
            if (viewer.type == TLOpenGraphInfo.Type.IMAGE) {
                viewer.setImageContent(url, true, viewer.imageHolder.getImageKey(), viewer.imageHolder.getImageView());
            } else {
                viewer.showUri(url);
            }
        }
    }
}
