/*
 * Accepts an invite code through a POST whose path carries the URL-encoded code and whose form
 * body holds only the version and client credentials, plus authorization. processResponse lets
 * InviteCodeAcceptCallback handle the reply. It then maps the server's invalid-invitecode error to
 * a Response with code INVALID_INVITECODE and reports SUCCESS, so callers tell a bad code apart
 * from a failed call through the Response.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.TLHttpRequestType;
import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Describable;
import com.raldator.common.root.LogFilter;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLRequestCompletion;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;

public class TLApiRequestInviteCodeAccept extends ResponseApiRequest {
    /**
     * Holds the outcome code and, when present, the invitation. describe passes the invitation
     * through CommonUtils.describe, while toString prints it directly.
     */
    public static class Response implements LogFilter, Describable {
        public static enum Code { SUCCEEDED, INVALID_INVITECODE }

        public Code code;
        public TLInvitation invitation;
        @Override public String toString() { return "{code:" + code + ", invitation:" + invitation + "}"; }
        @Override public String describe() {
            return "{code:" + code + ", invitation:" + CommonUtils.describe(invitation) + "}"; }
        /**
         * A response passes only when its code is set; the invitation is not checked.
         */
        @Override public boolean accepts(Logger logger) {
            return this.code != null; }}

    public TLApiRequestInviteCodeAccept(ProtocolContext context, TLApiTarget target) {
        super(context, TLApi.INVITECODE_ACCEPT, target, null); }

    public void setInviteCode(String code)
        { this.inviteCode = code; }

    @Override
    protected void parseResponse() {
        this.requestType = TLHttpRequestType.POST;
        // The code is URL-encoded before it becomes a path segment, so characters such as / or
        // spaces cannot split or break the path.
        UrlBuilder url = this.urlBuilder(new Object[]{UrlBuilder.encode(this.inviteCode)});
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // The body carries no invite-specific fields; the code travels only in the URL.
        this.addVersion(params);
        this.addClientCredentials(params, false);
        this.postData = UrlBuilder.toQueryBytes(params);
        this.contentLength = this.postData.length;
        this.postMimeType = "application/x-www-form-urlencoded";
        this.addAuthorization();
        this.url = url.build(); }

    @Override
    protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {
        TLRequestCompletion completion = this.execute(new InviteCodeAcceptCallback(this));
        // Any other error code keeps the completion returned by execute. On a match, a new
        // Response replaces what the callback left, and its invitation is null.
        if (this.errorDetails != null)
            if (JSON_CODE_INVALID_INVITECODE.equals(this.errorDetails.code))
                { this.response = new Response();
                ((Response)this.response).code = Response.Code.INVALID_INVITECODE;
                completion = TLRequestCompletion.SUCCESS; }
        return completion; }

    private String inviteCode;
    private static final String JSON_CODE_INVALID_INVITECODE = "invalid_invitecode"; }
