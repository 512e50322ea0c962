/*
 * Checks whether an invite code is valid with a GET whose path carries the URL-encoded code and
 * whose query holds version and client credentials; no authorization is added. processResponse
 * decides from the HTTP status first and parses the body only for non-4xx replies. It maps the
 * invalid-invitecode error to INVALID with SUCCESS.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.LogFilter;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLRequestCompletion;

import java.io.UnsupportedEncodingException;

public class TLApiRequestInviteCodeGetInfo extends ResponseApiRequest {
    /**
     * Two outcomes, and every logger accepts each of them.
     */
    public static enum Response implements LogFilter
        { VALID, INVALID;
        @Override
        public boolean accepts(Logger log) 
            { return true; }}

    public TLApiRequestInviteCodeGetInfo(ProtocolContext context, TLApiTarget target) {
        super(context, TLApi.INVITECODE_GET_INFO, target, null);}

    public void setInviteCode(String code)
        { this.inviteCode = code; }

    @Override
    protected void parseResponse() {
        // The code is URL-encoded before being placed in the path.
        UrlBuilder url = this.urlBuilder(new Object[]{UrlBuilder.encode(this.inviteCode)});
        this.addVersion(url.params);
        this.addClientCredentials(url.params, false);
        this.url = url.build(); }

    @Override
    protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {
        // For example, a 404 gives 404 / 100 == 4 and yields INVALID without reading the body,
        // while a 500 gives 5 and goes on to the callback.
        TLRequestCompletion completion;
        // any 4xx status means the invite code is not valid
        if (this.statusCode / 100 == 4)
            { this.response = Response.INVALID;
            completion = TLRequestCompletion.SUCCESS; }
        else {
            completion = this.execute(new InviteCodeGetInfoCallback(this));
            // Only this error code becomes INVALID. Other errors keep whatever completion execute
            // returned.
            if (this.errorDetails != null && JSON_CODE_INVALID_INVITECODE.equals(this.errorDetails.code))
                { this.response = Response.INVALID;
                completion = TLRequestCompletion.SUCCESS; } }
        return completion; }

    private String inviteCode;
    private static final String JSON_CODE_INVALID_INVITECODE = "invalid_invitecode"; }
