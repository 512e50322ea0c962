/*
 * Runs the postponed web-tag resize, first clearing the pending flag so later delayed calls can
 * post again.
 */
package com.raldator.android.views.tagchild;

class ViewUpdateTask implements Runnable {
    final TagChildLinkViewer2 owner;

    ViewUpdateTask(TagChildLinkViewer2 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.layoutUpdatePending = false;
        owner.updateWebTagSize(false);
    }
}
