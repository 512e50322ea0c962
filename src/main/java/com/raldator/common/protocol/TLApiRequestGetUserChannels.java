/*
 * Lists a user's channels with a GET whose path carries the user id, adding version, client
 * credentials and authorization. processResponse installs an empty Response and lets
 * ChannelsResponseHandler fill its map. The static getUserChannelsUrl returns the same endpoint
 * without those extra parameters. This request shares the USER_CHANNELS API with the
 * channel-creation request but uses the List request name.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLRequestCompletion;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class TLApiRequestGetUserChannels extends ResponseApiRequest {
    public static class Response implements LevelFilter, Serializable {
        public static final long serialVersionUID = 37L;
        /**
         * Despite the field name this is a map. toString and the acceptance check use only its
         * values, so the keys are never validated.
         */
        public final HashMap mList = new HashMap();
        @Override
        public String toString()
            { return "{channels:" + CommonUtils.toDebugString(this.mList.values()) + "}"; }
        @Override
        public boolean accepts(Logger logger)
            { return this.acceptsAtLevel(logger, 0); }
        @Override
        public boolean acceptsAtLevel(Logger logger, int level)
            { return CommonUtils.acceptsAllAtLevel(this.mList.values(), logger, level); } }

    public static String getUserChannelsUrl(TLApiTarget apiTarget, String userId)
        { return new UrlBuilder(TLApi.USER_CHANNELS.getUrl(apiTarget, userId)).build(); }

    private String userId;
    public void setUserId(String id)
        { this.userId = id; }

    public TLApiRequestGetUserChannels(ProtocolContext context, TLApiTarget apiTarget)
        { super(context, TLApi.USER_CHANNELS, apiTarget, "List"); }

    @Override
    protected void parseResponse() {
        // setUserId has to run first, since the id becomes a path segment.
        UrlBuilder url = this.urlBuilder(new Object[]{this.userId});
        this.addVersion(url.params);
        this.addClientCredentials(url.params, false);
        this.addAuthorization();
        this.url = url.build(); }

    @Override
    protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {
        TLRequestCompletion completion = TLRequestCompletion.ERROR_INTERNAL;
        // Replaced on every run, so channels from an earlier run do not linger.
        this.response = new Response();
        completion = this.execute(new ChannelsResponseHandler(this));
        return completion; } }
