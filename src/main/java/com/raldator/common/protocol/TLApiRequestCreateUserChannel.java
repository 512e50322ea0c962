/*
 * Sends a POST that creates a channel for a user: the user id fills the URL path, and the title
 * goes in a form-encoded body along with the version and client credentials. parseResponse builds
 * the request from the values given to setUserId and setTitle, so those setters have to run first.
 * processResponse hands the reply to CreateChannelStepsProvider. It then turns the server's
 * duplicate-title and invalid-title error codes into a Response carrying the matching status,
 * reported as SUCCESS, so callers read the outcome from the status rather than from the
 * completion.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.TLHttpRequestType;
import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLRequestCompletion;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;

public class TLApiRequestCreateUserChannel extends ResponseApiRequest {
    /**
     * Result of the call. mChannel is only checked when mStatus is SUCCEEDED, so the two
     * title-error statuses are valid with no channel at all.
     */
    public static class Response implements LevelFilter, Serializable {
        public static enum Status { SUCCEEDED, DUPLICATE_TITLE, INVALID_TITLE }

        public static final long serialVersionUID = 37L;
        public Status mStatus;
        public TLChannel mChannel;

        @Override public String toString() {
            return "{status:" + this.mStatus + ", channel:" + this.mChannel + "}";
        }
        @Override public boolean accepts(Logger logger) {
            return this.acceptsAtLevel(logger, 0);
        }
        @Override public boolean acceptsAtLevel(Logger logger, int level) {
            boolean accepts = false;
            // A null status is rejected. SUCCEEDED also needs the channel to pass its own level-0
            // check, while DUPLICATE_TITLE and INVALID_TITLE are accepted as they are. The logger
            // may be null, and then a rejection is not logged.
            if (this.mStatus == null)
                { if (logger != null) logger.debug("TLApiRequestCreateUserChannel::Response::isValidWithOptions: no status: " + this); }
            else if (this.mStatus == Status.SUCCEEDED && !CommonUtils.acceptsAtLevel((LevelFilter)this.mChannel, logger, 0))
                { if (logger != null) logger.debug("TLApiRequestCreateUserChannel::Response::isValidWithOptions: invalid channel: " + this); }
            else
                accepts = true;
            return accepts;
        } }

    public TLApiRequestCreateUserChannel(ProtocolContext session, TLApiTarget target) {
        super(session, TLApi.USER_CHANNELS, target, "New"); }
    public void setUserId(String userId)
        { this.userId = userId; }
    public void setTitle(String title)
        { this.title = title; }

    private String userId, title;

    @Override
    protected void parseResponse() {
        this.requestType = TLHttpRequestType.POST;
        // The user id becomes a path segment of the URL, while the title travels only in the body.
        UrlBuilder url = this.urlBuilder(new Object[]{this.userId});
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("title", this.title);
        this.addVersion(params);
        this.addClientCredentials(params, false);
        // The body bytes are encoded from the map in insertion order, title first, and the content
        // length is taken from those same bytes.
        this.postData = UrlBuilder.toQueryBytes(params);
        this.contentLength = this.postData.length;
        this.postMimeType = "application/x-www-form-urlencoded";
        this.addAuthorization();
        this.url = url.build(); }

    @Override
    protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {
        TLRequestCompletion completion = TLRequestCompletion.ERROR_INTERNAL;
        completion = this.execute(new CreateChannelStepsProvider(this));
        // An error code other than the two handled here leaves the completion from execute
        // unchanged. On a match, a fresh Response replaces whatever the handler left, and its
        // channel stays null.
        if (this.errorDetails != null)
            if (JSON_CODE_DUPLICATE_TITLE.equals(this.errorDetails.code))
                { this.response = new Response();
                ((Response)this.response).mStatus = Response.Status.DUPLICATE_TITLE;
                completion = TLRequestCompletion.SUCCESS; }
            else if (JSON_CODE_INVALID_TITLE.equals(this.errorDetails.code))
                { this.response = new Response();
                ((Response)this.response).mStatus = Response.Status.INVALID_TITLE;
                completion = TLRequestCompletion.SUCCESS; }
        return completion; }

    private static final String
        JSON_CODE_DUPLICATE_TITLE = "duplicate_channel_title",
        JSON_CODE_INVALID_TITLE = "invalid_channel_title"; }
