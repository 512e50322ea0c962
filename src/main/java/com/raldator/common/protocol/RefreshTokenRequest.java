package com.raldator.common.protocol;

import java.util.LinkedHashMap;

/**
 * Performs a {@code POST TLApi.GET_TOKEN} request to exchanges a long-lived
 * {@code refreshToken} for a current {@code accessToken}.
 */
public class RefreshTokenRequest extends TokenRequest {
    
    //
    // Members
    //
    
    private String refreshToken;
    
    //
    // Construction
    //
    
    public RefreshTokenRequest(ProtocolContext context, TLApiTarget target) {
        super(context, target, "Refresh");
    }

    //
    // Properties
    //
    
    public void setRefreshToken(String refreshToken) {
    	this.refreshToken = refreshToken;
    }
    
    //
    // TokenRequest
    //

    @Override
    protected void addFormParams(LinkedHashMap<String, Object> map) {
        // The refresh token is sent even when it is null.
        map.put("grant_type", "refresh_token");
        map.put("refresh_token", refreshToken);
    }
}
