/*
 * When a request is reported, this listener records on the owning upload task whether that
 * connection uses a local address. Response callbacks do nothing.
 */
package com.raldator.android.data.impl;

import com.raldator.android.net.NetDebugUtils;
import com.raldator.common.http.TLHttpClient;

import java.net.HttpURLConnection;

class ConnectionResponseCallback implements TLHttpClient.ConnectionListener {
    final LocalSceneSyncUploadTask owner;

    ConnectionResponseCallback(LocalSceneSyncUploadTask owner) {
        this.owner = owner;
    }

    @Override
    public void onResponse(HttpURLConnection conn) {
    }

    @Override
    public void onRequest(HttpURLConnection conn) {
        owner.networkFlag = NetDebugUtils.isConnectionOnLocalAddress(owner.context, conn);
    }
}
