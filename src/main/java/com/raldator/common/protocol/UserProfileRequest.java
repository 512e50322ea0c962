package com.raldator.common.protocol;

import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.TLRequestCompletion;

import java.io.UnsupportedEncodingException;

/**
 * Performs a {@code GET TLApi.GET_USER_PROFILE} request for a user ID.
 * <p>
 * A 404 response yields {@code TLUser.EMPTY}. A constant array {@link #defaultScopes} is provided.
 * </p>
 */
public class UserProfileRequest extends ResponseApiRequest {
    
    public static final TLScope[] defaultScopes = {
        TLScope.PERMISSIONS,
        TLScope.ORGANIZATION,
    };
    
    //
    // Members
    //
    
    /** Performed request details */
    private String userId;
    
    //
    // Construction
    //
    
    public UserProfileRequest(ProtocolContext context, TLApiTarget target) {
        super(context, TLApi.GET_USER_PROFILE, target);
    }
    
    //
    // Properties
    //
    public void setUserId(String userId) {
    	this.userId = userId;
    }
    
    //
    // Public
    //
    
    /**
     * Low-level interface that builds the URL for this API.
     */
    public static String buildUrl(TLApiTarget target, String userId, int scopes) {
        // The user ID goes into the path, and the scope is added even when it is zero.
        UrlBuilder builder = new UrlBuilder(TLApi.GET_USER_PROFILE.getUrl(target, userId));
        builder.params.put("scope", TLScope.maskToString(scopes, false));
        return builder.build();
    }
    
    //
    // JsonApiRequest
    //
    
    @Override
    protected void parseResponse() {
        // The scope comes from scopeMask. completeSetup runs before the URL is built.
        UrlBuilder builder = urlBuilder(new Object[] { userId });
        builder.params.put("scope", TLScope.maskToString(scopeMask, false));
        addVersion(builder.params);
        addClientCredentials(builder.params, false);
        addAuthorization();
        url = builder.build();
    }

    @Override
    protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {
        TLRequestCompletion completion;
        // A 404 counts as success and yields TLUser.EMPTY instead of an error.
        if (statusCode == 404) {
            response = TLUser.EMPTY;
            completion = TLRequestCompletion.SUCCESS;
        } else {
            completion = execute(new UserProfileResponseHandler(this));
        }

        return completion;
    }
}
