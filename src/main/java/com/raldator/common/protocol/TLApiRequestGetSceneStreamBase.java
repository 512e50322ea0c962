/*
 * Base for requests that page through a stream of scene objects. applyStreamParams takes a URL
 * builder from its caller. It adds scope, page size, start marker, version, credentials and
 * authorization, then stores the final URL. processResponse installs an empty Response and lets
 * GetSceneStreamListener fill its object list, stream-id map, more flag and estimated total. It
 * then clears the more flag when a successful page came back empty.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLRequestCompletion;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class TLApiRequestGetSceneStreamBase extends ResponseApiRequest {
    public static class Response implements LevelFilter, Serializable {
        public static final long serialVersionUID = 100L;
        public final ArrayList mList = new ArrayList();
        /**
         * Only mList takes part in the acceptance check, so entries in this map are not validated
         * here.
         */
        public final HashMap mMapStreamIds = new HashMap();
        public boolean mHasMore;
        public int mEstimatedTotalCnt;
        @Override public String toString() {
            return "{objs:" + CommonUtils.toDebugString(this.mList) + " streamIds:" + this.mMapStreamIds + ", has.more:" + this.mHasMore +
                    ", est.total.cnt:" + this.mEstimatedTotalCnt + "}"; }
        @Override public boolean accepts(Logger logger) {
            return this.acceptsAtLevel(logger, 0); }
        @Override public boolean acceptsAtLevel(Logger logger, int level) {
            return CommonUtils.acceptsAllAtLevel(this.mList, logger, level); } }

    public TLApiRequestGetSceneStreamBase(ProtocolContext context, TLApi api, TLApiTarget target, String requestName, String resultKey) {
        super(context, api, target, requestName);
        this.resultKey = resultKey; }
    public void setStartId(String startId)
        { this.startId = startId; }
    /**
     * Counts below 20 are raised to 20: 5 becomes 20, while 60 stays 60.
     */
    public void setItemCount(int itemCount)
        { this.itemCount = Math.max(20, itemCount); }

    protected String startId;
    protected int itemCount = 20;
    /**
     * Fixed at construction and not read in this class.
     */
    final String resultKey;

    protected final void applyStreamParams(UrlBuilder url) {
        // The scope string comes from the inherited scopeMask. Items and start are added only when
        // set, so a first page with no start id sends no start parameter.
        url.params.put("scope", TLScope.maskToString(this.scopeMask, false));
        if (this.itemCount > 0)
            url.params.put("items", Integer.toString(this.itemCount));
        if (!CommonUtils.isEmpty(this.startId))
            url.params.put("start", this.startId);
        this.addVersion(url.params);
        this.addClientCredentials(url.params, false);
        this.addAuthorization();
        this.url = url.build(); }

    @Override
    protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {
        TLRequestCompletion completion = TLRequestCompletion.ERROR_INTERNAL;
        this.response = new Response();
        completion = execute(new GetSceneStreamListener(this));
        // A successful page that has the more flag set but no objects gets the flag cleared, so an
        // empty page never reports that more items follow.
        if (completion == TLRequestCompletion.SUCCESS && ((Response)this.response).mHasMore && ((Response)this.response).mList.size() <= 0)
            ((Response)this.response).mHasMore = false;
        return completion; }
}
