/*
 * Log request for a scene event: fields inherited from TLApiRequestLogBase become query parameters
 * next to an optional channel id, the version and the client id; no Authorization header is added.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.CommonUtils;

public class TLApiSceneLogRequest extends TLApiRequestLogBase {

    private String channelId;

    public TLApiSceneLogRequest(ProtocolContext context, TLApiTarget target) {
        super(context, TLApi.LOG_SCENE, target, null);
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    @Override
    protected void parseResponse() {
        UrlBuilder urlBuilder = newUrlBuilder();
        // The inherited userId is sent under the name "sceneId".
        urlBuilder.params.put("sceneId", userId);
        if (!CommonUtils.isEmpty(channelId)) {
            urlBuilder.params.put("channelId", channelId);
        }
        urlBuilder.params.put("event", eventName);
        // A timestamp of zero or less leaves "time" out, while dwell is always sent as "true" or
        // "false".
        if (timestamp > 0L) {
            urlBuilder.params.put("time", Long.toString(timestamp));
        }
        urlBuilder.params.put("dwell", Boolean.toString(dirty));
        addVersion(urlBuilder.params);
        addClientCredentials(urlBuilder.params, false);
        url = urlBuilder.build();
    }
}
