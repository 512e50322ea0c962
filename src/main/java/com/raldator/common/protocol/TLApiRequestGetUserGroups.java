/*
 * Fetches the groups for a user id with a GET whose path carries the id, adding version, client
 * credentials and authorization. processResponse installs an empty Response and lets
 * GroupsResponseHandler fill its map. The static getUserGroupsUrl returns the same endpoint path
 * without those extra parameters.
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

public class TLApiRequestGetUserGroups extends ResponseApiRequest {
    public static class Response implements LevelFilter, Serializable {
        public static final long serialVersionUID = 18L;
        /**
         * A map despite the name. Only its values are printed and checked, so the keys are not
         * validated.
         */
        public final HashMap mList = new HashMap();
        @Override
        public String toString()
            { return "{groups:" + CommonUtils.toDebugString(this.mList.values()) + "}"; }
        @Override
        public boolean accepts(Logger logger)
            { return this.acceptsAtLevel(logger, 0); }
        @Override
        public boolean acceptsAtLevel(Logger logger, int level)
            { return CommonUtils.acceptsAllAtLevel(this.mList.values(), logger, level); } }

    public static String getUserGroupsUrl(TLApiTarget apiTarget, String userId)
        { return new UrlBuilder(TLApi.GET_USER_GROUPS.getUrl(apiTarget, userId)).build(); }

    private String userId;
    public void setUserId(String id)
        { this.userId = id; }

    /**
     * No request name is passed to the parent here, unlike in the group-members and channel
     * requests.
     */
    public TLApiRequestGetUserGroups(ProtocolContext context, TLApiTarget apiTarget)
        { super(context, TLApi.GET_USER_GROUPS, apiTarget); }

    @Override
    protected void parseResponse() {
        // setUserId has to run first, since the id becomes a path segment of the URL.
        UrlBuilder url = this.urlBuilder(new Object[]{this.userId});
        this.addVersion(url.params);
        this.addClientCredentials(url.params, false);
        this.addAuthorization();
        this.url = url.build(); }

    @Override
    protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {
        TLRequestCompletion completion = TLRequestCompletion.ERROR_INTERNAL;
        // A fresh Response on each run keeps groups from an earlier run out of this result.
        this.response = new Response();
        completion = this.execute(new GroupsResponseHandler(this));
        return completion; } }
