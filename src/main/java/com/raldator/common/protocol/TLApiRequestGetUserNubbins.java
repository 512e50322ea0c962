/*
 * Pages through a user's nubbins with a GET whose path carries the user id. The query string holds
 * a page size, an optional start marker, the version and client credentials, plus authorization.
 * processResponse installs an empty Response, lets NubbinsResponseHandler fill its list and more
 * flag, then clears the flag when a successful page came back empty. The static getUserNubbinsUrl
 * gives the bare endpoint without any of those parameters.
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

public class TLApiRequestGetUserNubbins extends ResponseApiRequest {
    public static class Response implements LevelFilter, Serializable {
        public static final long serialVersionUID = 23L;
        public final ArrayList mList = new ArrayList();
        /**
         * Tells whether another page follows; the flag is cleared by processResponse when the page
         * holds no items.
         */
        public boolean mHasMore;
        @Override
        public String toString()
            { return "{nubbins:" + CommonUtils.toDebugString(this.mList) + "}"; }
        @Override
        public boolean accepts(Logger logger)
            { return this.acceptsAtLevel(logger, 0); }
        @Override
        public boolean acceptsAtLevel(Logger logger, int level)
            { return CommonUtils.acceptsAllAtLevel(this.mList, logger, level); } }

    public static String getUserNubbinsUrl(TLApiTarget apiTarget, String userId)
        { return new UrlBuilder(TLApi.GET_USER_NUBBINS.getUrl(apiTarget, userId)).build(); }

    private String userId;
    protected String start;
    /**
     * Defaults to 50, and setItemCount never lowers it below that.
     */
    protected int itemCount = 50;

    public void setUserId(String id)
        { this.userId = id; }
    public void setStart(String start)
        { this.start = start; }
    /**
     * Counts below 50 are raised to 50: 10 becomes 50, while 120 stays 120.
     */
    public void setItemCount(int itemCount)
        { this.itemCount = Math.max(50, itemCount); }

    public TLApiRequestGetUserNubbins(ProtocolContext context, TLApiTarget apiTarget)
        { super(context, TLApi.GET_USER_NUBBINS, apiTarget, null); }

    @Override
    protected void parseResponse() {
        UrlBuilder url = this.urlBuilder(new Object[]{this.userId});
        // Start is sent only when non-empty, so leaving it unset asks for the first page.
        if (this.itemCount > 0)
            url.params.put("items", Integer.toString(this.itemCount));
        if (!CommonUtils.isEmpty(this.start))
            url.params.put("start", this.start);
        this.addVersion(url.params);
        this.addClientCredentials(url.params, false);
        this.addAuthorization();
        this.url = url.build(); }

    @Override
    protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {
        TLRequestCompletion completion = TLRequestCompletion.ERROR_INTERNAL;
        this.response = new Response();
        completion = this.execute(new NubbinsResponseHandler(this));
        // With SUCCESS, the more flag set and zero items, the flag is cleared, so an empty page
        // never reports more to fetch.
        if (completion == TLRequestCompletion.SUCCESS && ((Response)this.response).mHasMore && ((Response)this.response).mList.size() <= 0)
            ((Response)this.response).mHasMore = false;
        return completion; } }
