package com.raldator.common.protocol;

import com.raldator.common.http.UrlBuilder;

/**
 * Performs a {@code GET TLApi.GET_USER_TOUCHES} request for a given user ID.
 */
public class UserTouchesRequest extends TLApiRequestGetSceneStreamBase {
    
    //
    // Members
    //
    
    /** User whose touches are requested */
    private String userId;
    
    //
    // Construction
    //
    
    public UserTouchesRequest(ProtocolContext context, TLApiTarget target) {
        super(context, TLApi.GET_USER_TOUCHES, target, null, null);
    }
    
    //
    // Public
    //
    
    /**
     * Low-level interface that builds the URL for this API.
     */
    public static String buildUrl(TLApiTarget target, String userId) {
        return UserTouchesRequest.buildUrlWithScope(target, userId, 0);
    }

    /**
     * The user ID goes into the path, and the scope is added even when it is zero.
     */
    public static String buildUrlWithScope(TLApiTarget target, String userId, int scopes) {
        UrlBuilder builder = new UrlBuilder(TLApi.GET_USER_TOUCHES.getUrl(target, userId));
        builder.params.put("scope", TLScope.maskToString(scopes, false));
        return builder.build();
    }

    //
    // Protected
    //
    
    @Override
    protected void parseResponse() {
        // The userId set before prepare fills the path; if it is null, no ID is given.
        applyStreamParams(urlBuilder(new Object[] { userId }));
    }

    //
    // Properties
    //
    
    public void setUserId(String userId) {
        this.userId = userId;
    }
}
