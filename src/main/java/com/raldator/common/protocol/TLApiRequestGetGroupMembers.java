/*
 * Fetches the members of one group with a GET whose path carries the group id and whose query
 * string carries the version and client credentials, plus authorization. processResponse installs
 * an empty Response before handing the reply to GroupMembersCallback, and that response holds the
 * list the members are collected into. The static getGroupMembersUrl gives the same endpoint URL
 * without version, credentials or authorization.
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

public class TLApiRequestGetGroupMembers extends ResponseApiRequest {
    public static class Response implements LevelFilter, Serializable {
        public static final long serialVersionUID = 14L;
        /**
         * Raw list filled while the reply is handled. toString and the acceptance check both read
         * it.
         */
        public final ArrayList mList = new ArrayList();
        @Override
        public String toString()
            { return "{users:" + CommonUtils.toDebugString(this.mList) + "}"; }
        @Override
        public boolean accepts(Logger logger)
            { return this.acceptsAtLevel(logger, 0); }
        @Override
        public boolean acceptsAtLevel(Logger logger, int level)
            { return CommonUtils.acceptsAllAtLevel(this.mList, logger, level); } }

    /**
     * Only the path with the group id is built here; no query parameters are added.
     */
    public static String getGroupMembersUrl(TLApiTarget apiTarget, String groupId)
        { return new UrlBuilder(TLApi.GROUP_MEMBERS.getUrl(apiTarget, groupId)).build(); }

    private String groupId;
    public void setGroupId(String id)
        { this.groupId = id; }

    public TLApiRequestGetGroupMembers(ProtocolContext context, TLApiTarget apiTarget)
        { super(context, TLApi.GROUP_MEMBERS, apiTarget, "GET"); }

    @Override
    protected void parseResponse() {
        // setGroupId has to run before this, since the id becomes a path segment of the URL.
        UrlBuilder url = this.urlBuilder(new Object[]{this.groupId});
        this.addVersion(url.params);
        this.addClientCredentials(url.params, false);
        this.addAuthorization();
        this.url = url.build(); }

    @Override
    protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {
        TLRequestCompletion completion = TLRequestCompletion.ERROR_INTERNAL;
        // A new Response is created on every run, so members from any earlier run of this method
        // are dropped.
        this.response = new Response();
        completion = this.execute(new GroupMembersCallback(this));
        return completion; } }
