/*
 * Sign-up request under the sub-id "SignUpGoogle". It adds the Google token fields after the
 * common sign-up fields, then signs the whole form.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;

import java.util.LinkedHashMap;

/**
 * Sign-up request that passes a Google token (code or accessToken).
 */
public class SignUpGoogleRequest extends SignUpRequest {
    
    //
    // Members
    //
    
    private String googleCode;
    private String googleAccessToken;
    
    //
    // Construction
    //
    
    public SignUpGoogleRequest(ProtocolContext context, TLApiTarget target) {
        super(context, target, "SignUpGoogle");
    }
    
    //
    // Properties
    //
    
    public void setGoogleAccessToken(String accessToken) {
    	// Only a non-empty value reaches the form.
    	this.googleAccessToken = accessToken;
    }
    
    //
    // TokenRequest
    //
    
    @Override
    protected void addFormParams(LinkedHashMap<String, Object> map) {
        // The common fields go in first so the signature covers them as well.
        super.addFormParams(map);
        if (!CommonUtils.isEmpty(googleCode)) {
            map.put("google.code", googleCode);
        }
        if (!CommonUtils.isEmpty(googleAccessToken)) {
            map.put("google.accessToken", googleAccessToken);
        }
        
        // Must come last: addSignature hashes only the entries already in the map, so anything
        // added afterwards would be outside the hash.
        addSignature(map);
    }
}
