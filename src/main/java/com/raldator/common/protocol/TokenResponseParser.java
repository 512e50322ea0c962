package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder;

/**
 * Parse a token response.
 */
class TokenResponseParser extends JsonBinder.Node {
    
    //
    // Members
    //
    
    final TokenCompletionHandler owner;
    
    //
    // Construction
    //
    
    TokenResponseParser(TokenCompletionHandler owner) {
        this.owner = owner;
    }
    
    //
    // Node
    //

    @Override
    public boolean isSatisfied() {
        TokenRequest.TokenResponse response = new TokenRequest.TokenResponse();
        // A missing token becomes an empty string, which the response's filter then rejects.
        response.accessToken = getObject().getString("access_token", "");
        response.refreshToken = getObject().getString("refresh_token", "");
        // expires_in is in seconds, turned into milliseconds on the clock; zero or a negative value
        // gives 0.
        response.expiresAt = getObject().getInt("expires_in", 0) * 1000L;
        if (response.expiresAt > 0) {
            response.expiresAt += System.currentTimeMillis();
        } else {
            response.expiresAt = 0;
        }
        owner.request.response = response;
        // Returning true, unlike the item parsers, ends the parse here.
        return true;
    }
}
