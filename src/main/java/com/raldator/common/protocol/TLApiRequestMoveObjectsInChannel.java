/*
 * Moves a set of items within a channel through a POST whose path carries the channel id. The form
 * body lists the item ids joined by commas, an optional before or after anchor, and the version
 * and client credentials, plus authorization. setChannelId and setItemIds have to run before the
 * request is built. A 200 reply yields SUCCEEDED without parsing the body, other replies go to
 * LayoutListenerImpl, and the request is dumped in both cases.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.TLHttpRequestType;
import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LogFilter;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLRequestCompletion;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public class TLApiRequestMoveObjectsInChannel extends ResponseApiRequest {
    public static enum Response implements LogFilter
        { SUCCEEDED;
        
          @Override
          public boolean accepts(Logger log)
              { return true; } } 

    private String channelId;
    /**
     * Starts null; parseResponse iterates it, so setItemIds has to be called first.
     */
    private LinkedHashSet itemIds;
    private String beforeId;
    private String afterId;

    public TLApiRequestMoveObjectsInChannel(ProtocolContext context, TLApiTarget target)
        { super(context, TLApi.CHANNEL_OBJECT_MOVE, target); }

    public void setChannelId(String channelId)
        { this.channelId = channelId; }
    /**
     * Copies the ids into a new insertion-ordered set, which drops duplicates but keeps their
     * first-seen order, and later changes to the caller's collection do not reach the request.
     */
    public void setItemIds(Collection ids)
        { this.itemIds = new LinkedHashSet();
        this.itemIds.addAll(ids); }
    public void setBeforeId(String beforeId)
        { this.beforeId = beforeId; }
    public void setAfterId(String afterId)
        { this.afterId = afterId; }

    @Override
    protected void parseResponse() {
        this.requestType = TLHttpRequestType.POST;
        UrlBuilder url = this.urlBuilder(new Object[]{this.channelId});
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        StringBuilder ids = new StringBuilder();
        // Each element is cast to String, and empty ids are skipped. For example, a, an empty id,
        // b, then a again gives the set a, empty, b and the joined value a,b.
        for (Object ido : this.itemIds) {
            String id = (String)ido;
            if (!CommonUtils.isEmpty(id)) {
                if (ids.length() > 0)
                    ids.append(',');
                ids.append(id); } }
        params.put("itemIds", ids.toString());
        // Only one anchor is sent. A non-empty beforeId wins, and afterId is used only when
        // beforeId is empty.
        if (!CommonUtils.isEmpty(this.beforeId))
            params.put("before", this.beforeId);
        else if (!CommonUtils.isEmpty(this.afterId))
            params.put("after", this.afterId);
        this.addVersion(params);
        this.addClientCredentials(params, false);
        this.postData = UrlBuilder.toQueryBytes(params);
        this.contentLength = this.postData.length;
        this.postMimeType = "application/x-www-form-urlencoded";
        this.addAuthorization();
        this.url = url.build(); }


    @Override
    protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {
        TLRequestCompletion completion;
        // Only an exact 200 counts as success here; any other status, including other 2xx codes,
        // goes through the listener.
        if (this.statusCode == 200) {
            this.response = Response.SUCCEEDED;
            completion = TLRequestCompletion.SUCCESS; }
        else
            completion = this.execute(new LayoutListenerImpl(this));
        // Runs for every outcome, including success.
        this.dump(true);
        return completion; }
}
