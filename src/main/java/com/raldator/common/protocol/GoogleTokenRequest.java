package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;

import java.util.LinkedHashMap;

/**
 * Performs a {@code POST TLApi.GET_TOKEN} request to exchange a Google token
 * (code or accessToken) for an AccessToken.
 */
public class GoogleTokenRequest extends TokenRequest {
    
    //
    // Members
    //
    
    private String googleCode;
    private String googleAccessToken;
    
    //
    // Construction
    //
    
    public GoogleTokenRequest(ProtocolContext context, TLApiTarget target) {
        super(context, target, "GetByGoogle");
    }

    //
    // Properties
    //
    
    public void setGoogleAccessToken(String accessToken) {
    	this.googleAccessToken = accessToken;
    }
    
    //
    // TokenRequest
    //

    @Override
    protected void addFormParams(LinkedHashMap<String, Object> map) {
        // The code and the access token are each sent only when non-empty; googleCode has no
        // setter here.
        map.put("grant_type", "google_oauth");
        if (!CommonUtils.isEmpty(googleCode)) {
            map.put("google.code", googleCode);
        }
        if (!CommonUtils.isEmpty(googleAccessToken)) {
            map.put("google.accessToken", googleAccessToken);
        }
    }
}
