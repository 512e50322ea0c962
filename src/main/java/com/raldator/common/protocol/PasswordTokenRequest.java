/*
 * Token request that posts an email and password under the sub-id "GetByPwd". The base
 * TokenRequest adds the version and client credentials before these form fields.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.NameValue;

import java.util.LinkedHashMap;

/**
 * POST a username-password for validation and token generation.
 */
public class PasswordTokenRequest extends TokenRequest {
    
    //
    // Members
    //
    
    private NameValue credentials;
    
    //
    // Construction
    //
    
    public PasswordTokenRequest(ProtocolContext context, TLApiTarget target) {
        super(context, target, "GetByPwd");
    }

    //
    // Properties
    //
    
    public void setCredentials(String email, String password) {
        // The email is stored as the NameValue key and the password as its value.
        this.credentials = new NameValue(email, password);
    }
    
    //
    // TokenRequest
    //

    @Override
    protected void addFormParams(LinkedHashMap<String, Object> map) {
        // setCredentials must be called first; until then credentials is null and reading its key
        // below throws a NullPointerException.
        map.put("grant_type", "password");
        map.put("username", credentials.key);
        map.put("password", credentials.value);
    }
}
