/*
 * Handles a tap on the editor's image. The URL in the link field is normalized and, if it is not
 * empty, opened either as image content in the editor's image holder or as a URI.
 */
package com.raldator.android.views.tagchild;

import android.text.TextUtils;
import android.view.View;

import com.raldator.common.protocol.TLOpenGraphInfo;

class FetchClickListener implements View.OnClickListener {

    final TagChildLinkEditor editor;

    FetchClickListener(TagChildLinkEditor editor) {
        this.editor = editor;
    }

    @Override
    public void onClick(View v) {
        String url = TagChildLinkBase.normalizeUrl(editor.getUrl());

        if (!TextUtils.isEmpty(url)) {
            TLOpenGraphInfo og = editor.getOpenGraphInfo();
            // Uses the loaded Open Graph type when present and otherwise guesses from the URL, so
            // a tap before a fetch finishes still picks a path.
            TLOpenGraphInfo.Type ktype = og != null ? og.mType : TagChildLinkBase.typeForUrl(url);
            if (ktype == TLOpenGraphInfo.Type.IMAGE) {
                editor.setImageContent(url, true, editor.imageHolder.getImageKey(), editor.imageHolder.getImageView());
            } else {
                editor.showUri(url);
            }
        }
    }
}
