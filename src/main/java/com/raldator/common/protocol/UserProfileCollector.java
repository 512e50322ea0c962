/*
 * Parses a single user from a profile reply and stores it directly as the request's response.
 */
package com.raldator.common.protocol;

/**
 * Parse a single user.
 */
class UserProfileCollector extends UserBaseParser {
    
    final UserProfileResponseHandler owner;
    
    //
    // Construction
    //
    
    UserProfileCollector(UserProfileResponseHandler owner, ProtocolContext context, TLApiTarget target) {
        super(context, target);
        this.owner = owner;
    }

    //
    // UserBaseParser
    //

    @Override
    protected void handleUser(TLUser user) {
        // Each parsed user replaces the response, so the last one handled is kept.
        owner.request.response = user;
    }
}
