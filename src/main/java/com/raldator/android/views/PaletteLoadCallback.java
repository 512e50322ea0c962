/*
 * Completion sender for an item's palette request. When the request is non-null, it clears the
 * item's pending request reference and passes the response to the item as palette data.
 */
package com.raldator.android.views;

import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class PaletteLoadCallback implements Sender {
    final ViewSceneItem item;

    PaletteLoadCallback(ViewSceneItem item) {
        this.item = item;
    }

    @Override
    public void send(TLRequestCompletion request, Response response) {
        if (request != null) {
            item.paletteRequest = null;
            item.setPaletteData(response);
        }
    }
}
