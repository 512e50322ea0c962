/*
 * Base for form-encoded POST requests that return a token. parseResponse builds the URL, then
 * fills an ordered map with the version, the client credentials and the subclass's addFormParams
 * fields, and encodes it as the body. processResponse runs TokenCompletionHandler to turn the
 * reply into a TokenResponse.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.TLHttpRequestType;
import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.LogFilter;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLRequestCompletion;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;

/**
 * Base class for any POST request to retrieve a token from the server.
 */
public abstract class TokenRequest extends ResponseApiRequest {
    
    /**
     * Result of a token request; as a LogFilter it accepts only when an access token is present.
     */
    public static class TokenResponse implements LogFilter {

        //
        // Members
        //
        
        /** Access token */
        public String accessToken;
            /** Refresh token */
        public String refreshToken;
            /** Current time in ms plus {@code expires_in}, or 0 if none was given */
        public long expiresAt;
        
        //
        // Object
        //
        
        @Override
        public String toString() {
            // Format example: {token:[a], refresh:[b], expires:0}.
            return "{token:["
                    + this.accessToken
                    + "], refresh:["
                    + this.refreshToken
                    + "], expires:"
                    + this.expiresAt
                    + "}";
        }
        
        //
        // LogFilter
        //
        
        @Override
        public boolean accepts(Logger logger) {
            // A null or empty access token is rejected, and a debug line is logged only when a
            // logger is given.
            boolean valid = false;
            if ((accessToken != null) && !accessToken.isEmpty()) {
                valid = true;
            } else if (logger != null) {
                logger.debug("TLApiRequestGetTokenByTLCredentials::Response::isValid: no access token");
            }
            return valid;
        }
    }
    
    //
    // Construction
    //
    
    public TokenRequest(ProtocolContext context, TLApiTarget target, String subId) {
        // The public constructor always targets GET_TOKEN; the protected one lets sign-up requests
        // use another api.
        this(context, TLApi.GET_TOKEN, target, subId);
    }
    
    protected TokenRequest(ProtocolContext context, TLApi api, TLApiTarget apiTarget, String subId) {
        super(context, api, apiTarget, subId);
    }

    //
    // Abstract
    //

    protected abstract void addFormParams(LinkedHashMap<String, Object> map);
    
    //
    // JsonApiRequest
    //
    
    @Override
    protected void parseResponse() {
        // Despite its name, this prepares the outgoing POST rather than reading a reply.
        requestType = TLHttpRequestType.POST;
        url = newUrlBuilder().build();
        
        // LinkedHashMap keeps insertion order: version, then credentials, then subclass fields, so
        // a subclass that signs sees all earlier entries.
        LinkedHashMap<String, Object> entries = new LinkedHashMap<String, Object>();
        addVersion(entries);
        addClientCredentials(entries, true);
        addFormParams(entries);
        
        postData = UrlBuilder.toQueryBytes(entries);
        // The length is in bytes of the encoded body.
        contentLength = postData.length;
        postMimeType = "application/x-www-form-urlencoded";
    }

    //
    // JsonApiRequest
    //
    
    @Override
    protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {
        // The reply is parsed into a TokenResponse and stored as this request's response.
        return execute(new TokenCompletionHandler(this));
    }
}
