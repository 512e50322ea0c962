package com.raldator.common.protocol;

import com.raldator.common.http.UrlBuilder;

/**
 * Performs a {@code GET TLApi.USER_VIDEOS} request for a given user ID.
 */
public class UserVideosRequest extends TLApiRequestGetSceneStreamBase {
    
    //
    // Members
    //
    
    /** User whose videos are requested */
    private String userId;
    
    //
    // Construction
    //
    
    public UserVideosRequest(ProtocolContext context, TLApiTarget target) {
        super(context, TLApi.USER_VIDEOS, target, null, null);
    }
    
    //
    // Public
    //
    
    /**
     * Low-level interface that builds the URL for this API.
     */
    public static String buildUrl(TLApiTarget target, String userId) {
        return UserVideosRequest.buildUrlWithScope(target, userId, 0);
    }

    /**
     * The user ID goes into the path, and the scope is added even when it is zero.
     */
    public static String buildUrlWithScope(TLApiTarget target, String userId, int scopes) {
        UrlBuilder builder = new UrlBuilder(TLApi.USER_VIDEOS.getUrl(target, userId));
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
