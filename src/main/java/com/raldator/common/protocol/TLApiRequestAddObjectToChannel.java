/*
 * Adds items to a channel by POSTing a form to the channel content endpoint. It reports SUCCEEDED,
 * or ALREADY when the server says the items are already there. parseResponse builds the URL and
 * form body; processResponse maps the reply to a completion and a Response value.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.TLHttpRequestType;
import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LogFilter;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLRequestCompletion;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;

public class TLApiRequestAddObjectToChannel extends ResponseApiRequest {
    private String channelId;
    private String itemIds;
    private String beforeId;
    private String afterId;


    public TLApiRequestAddObjectToChannel(ProtocolContext context, TLApiTarget target) {
        super(context, TLApi.CHANNEL_OBJECTS, target, "Add");
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setItemIds(String itemIds) {
        this.itemIds = itemIds;
    }

    public void setAfterId(String afterId) {
        this.afterId = afterId;
    }

    protected void parseResponse() {
        this.requestType = TLHttpRequestType.POST;

        UrlBuilder url = this.urlBuilder(channelId);

        LinkedHashMap params = new LinkedHashMap();
        params.put("itemIds", itemIds);
        // A before position takes priority, so after is sent only when no before id is set; a null
        // itemIds still sends itemIds= with no value.
        if (!CommonUtils.isEmpty(this.beforeId)) {
            params.put("before", this.beforeId);
        } else if (!CommonUtils.isEmpty(this.afterId)) {
            params.put("after", this.afterId);
        }
        this.addVersion(params);
        this.addClientCredentials(params, false);
        // The form body is encoded after the version and client credentials are added, and
        // contentLength is set from that exact byte count.
        this.postData = UrlBuilder.toQueryBytes(params);
        this.contentLength = postData.length;
        this.postMimeType = "application/x-www-form-urlencoded";
        this.addAuthorization();

        this.url = url.build();
    }

    protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {
        TLRequestCompletion completion;
        if (this.statusCode == 200) {
            response = Response.SUCCEEDED;
            completion = TLRequestCompletion.SUCCESS;
        } else {
            AddObjectToChannelCallback callback = new AddObjectToChannelCallback(this);
            completion = execute(callback);
            // errorDetails is read only after execute returns, and this one error code turns a
            // failure into SUCCESS with ALREADY; any other non-200 keeps the callback's
            // completion.
            if (this.errorDetails != null && "scenes_already_in_channel".equals(this.errorDetails.code)) {
                response = Response.ALREADY;
                completion = TLRequestCompletion.SUCCESS;
            }
        }

        return completion;
    }

    /**
     * Outcome set for a successful add; every value accepts any Logger.
     */
    public enum Response implements LogFilter {
        SUCCEEDED,
        ALREADY;

        public boolean accepts(Logger context) {
            return true;
        }
    }
}
