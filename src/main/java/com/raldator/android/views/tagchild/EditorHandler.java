/*
 * Runs the delayed Open Graph load for the link editor. Message 1, queued by the link text
 * watcher, calls loadOpenGraph(true); any other code goes to the default Handler handling. The
 * editor's cancelRequest removes every pending message.
 */
package com.raldator.android.views.tagchild;

import android.os.Handler;
import android.os.Message;

import com.raldator.android.common.root.TLALogger;

class EditorHandler extends Handler {

    final TagChildLinkEditor editor;

    EditorHandler(TagChildLinkEditor editor) {
        this.editor = editor;
    }

    @Override
    public void handleMessage(Message msg) {
        boolean forward = false;

        TLALogger.debug("TagChildLinkEditor::mHandlerDelayed::handleMessage: msg=" + msg.what);

        switch (msg.what) {
            case 1: {
                editor.loadOpenGraph(true);
                break;
            }
            default: {
                forward = true;
                break;
            }
        }

        if (forward) {
            super.handleMessage(msg);
        }
    }
}
