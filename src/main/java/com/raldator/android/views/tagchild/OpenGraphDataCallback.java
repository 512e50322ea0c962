/*
 * Receives Open Graph results for a link bubble and applies them through applyOpenGraph. A
 * non-null completion code marks the request as finished and clears loadRequest. The image view is
 * refreshed when data was applied or the request finished.
 */
package com.raldator.android.views.tagchild;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.TLOpenGraphInfo;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class OpenGraphDataCallback implements Sender<TLOpenGraphInfo> {

    final TagChildLinkBase editor;

    OpenGraphDataCallback(TagChildLinkBase editor) {
        this.editor = editor;
    }

    @Override
    public void send(TLRequestCompletion code, Response<TLOpenGraphInfo> response) {
        boolean hasData = editor.applyOpenGraph(response);

        if (code != null) {
            TLALogger.debug(
                    "TagChildLinkBase::[" + getClass() + "]::scheduleGettingOpenGraphData::onData: code=" + code + " has.data=" + Response.isComplete(editor.openGraphData)
            );
            editor.loadRequest = null;
        }

        // When applyOpenGraph reports no data and the code is null, nothing is redrawn.
        if (hasData || code != null) {
            editor.updateImageView(true);
        }
    }
}
