/*
 * Opens the owner tag's normalized link when tapped; the viewer sets it on its error view.
 */
package com.raldator.android.views.tagchild;

import android.view.View;

class OpenLinkClickListener implements View.OnClickListener {
    final TagChildLinkViewer2 owner;

    OpenLinkClickListener(TagChildLinkViewer2 owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.showUri(TagChildLinkBase.normalizeUrl(owner.getNubbinTag().link));
    }
}
