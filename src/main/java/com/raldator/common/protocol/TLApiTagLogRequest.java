/*
 * Log request for a tag event: it sends userId as "sceneId", the "thing" value, the event under
 * the key "e", an optional time and the dwell flag, plus the version and client id, without an
 * Authorization header.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.UrlBuilder;

public class TLApiTagLogRequest extends TLApiRequestLogBase {

    private String thing;

    public TLApiTagLogRequest(ProtocolContext context, TLApiTarget target) {
        super(context, TLApi.LOG_TAG, target, null);
    }

    public void setThing(String thing) {
        this.thing = thing;
    }

    @Override
    protected void parseResponse() {
        UrlBuilder urlBuilder = newUrlBuilder();
        urlBuilder.params.put("sceneId", userId);
        urlBuilder.params.put("thing", thing);
        urlBuilder.params.put("e", eventName);
        if (timestamp > 0L) {
            urlBuilder.params.put("time", Long.toString(timestamp));
        }
        urlBuilder.params.put("dwell", Boolean.toString(dirty));
        addVersion(urlBuilder.params);
        addClientCredentials(urlBuilder.params, false);
        url = urlBuilder.build();
    }
}
