/*
 * Request that deletes a set of items from a channel: the channel id fills the endpoint URL, and
 * the item ids travel as one comma-separated "itemIds" query parameter on a DELETE. The response
 * passes through RemoveObjectsCallback and ParamsCreator into a SceneObjectResult, which splits
 * the ids into confirmed and unconfirmed.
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
import java.util.LinkedHashSet;

/**
 * The object is to be used to remove one or more objects from a channel using the API.
 */
public class SceneObjectResults extends ResponseApiRequest {

    private String channelId;
    /**
     * Package-visible so that ParamsCreator can copy it; insertion order is kept and duplicate ids
     * collapse.
     */
    LinkedHashSet itemIds;

    public SceneObjectResults(ProtocolContext context, TLApiTarget target) {
        super(context, TLApi.CHANNEL_OBJECTS, target, "Delete");
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * Replaces any earlier set; parseResponse iterates this set, so it must be filled before the
     * request is built.
     */
    public void setItemIds(Collection itemIds) {
        this.itemIds = new LinkedHashSet();
        this.itemIds.addAll(itemIds);
    }

    @Override
    protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {
        return execute(new RemoveObjectsCallback(this));
    }

    @Override
    protected void parseResponse() {
        requestType = TLHttpRequestType.DELETE;
        UrlBuilder urlBuilder = urlBuilder(channelId);
        StringBuilder itemIds = new StringBuilder();
        // Empty ids are skipped, and commas only separate the kept ids, e.g. ["a", "", "b"]
        // becomes "a,b".
        for (Object id : this.itemIds) {
            String itemId = (String) id;
            if (!CommonUtils.isEmpty(itemId)) {
                if (itemIds.length() > 0) {
                    itemIds.append(',');
                }
                itemIds.append(itemId);
            }
        }
        urlBuilder.params.put("itemIds", itemIds.toString());
        addVersion(urlBuilder.params);
        addClientCredentials(urlBuilder.params, false);
        addAuthorization();
        url = urlBuilder.build();
    }

    /**
     * After parsing, removed holds the ids the server confirmed and requested holds the rest.
     */
    public static class SceneObjectResult implements LogFilter {

        public final LinkedHashSet removed = new LinkedHashSet();
        public final LinkedHashSet requested = new LinkedHashSet();

        @Override
        public boolean accepts(Logger logger) {
            return true;
        }
    }

}
