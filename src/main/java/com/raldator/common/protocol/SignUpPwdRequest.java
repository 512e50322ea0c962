/*
 * Sign-up request under the sub-id "SignUpPwd" that sends only the common sign-up fields, followed
 * by the signature.
 */
package com.raldator.common.protocol;

import java.util.LinkedHashMap;

/**
 * Sign-up request with the user's own password.
 */
public class SignUpPwdRequest extends SignUpRequest {
    
    //
    // Construction
    //
    
    public SignUpPwdRequest(ProtocolContext context, TLApiTarget target) {
        super(context, target, "SignUpPwd");
    }
    
    //
    // TokenRequest
    //

    @Override
    protected void addFormParams(LinkedHashMap<String, Object> map) {
        super.addFormParams(map);
        // Called after the fields are added so that every field is covered by the hash.
        addSignature(map);
    }
}
