/*
 * Reads or updates a user's settings. With no settings, or a usedFlags of zero, it leaves the
 * request type unchanged; otherwise it sends a POST with the settings serialised as a JSON body.
 * Both cases build the same URL from the user id, with version, client credentials and
 * authorization. The reply is parsed by UserSettingsHandler into a UserSettings response.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.TLHttpRequestType;
import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.TLRequestCompletion;
import com.raldator.common.root.TLWriterJson;

import java.io.UnsupportedEncodingException;

public class UserSettingsRequest extends ResponseApiRequest {



    // parameters
    private String userId;
    private UserSettings settings;
    private boolean hasSettings;

    public UserSettingsRequest( ProtocolContext context_, TLApiTarget target_) {
        super(context_,TLApi.USER_SETTINGS, target_);
    }



    public void setUserId(String userId_) {
        this.userId = userId_;
    }

    public void setSettings(UserSettings settings_) {
        this.settings = settings_;
    }

    @Override
    protected void parseResponse() {
        // hasSettings is recomputed on every build, so clearing the settings or their flags makes
        // the next build send no body.
        hasSettings = (settings != null && settings.usedFlags != 0);
        if(hasSettings) requestType = TLHttpRequestType.POST;
        // url
        UrlBuilder read = urlBuilder(userId);

        addVersion(read.params);
        addClientCredentials(read.params, false);

        // headers
        addAuthorization();

        url = read.build();

        if(hasSettings) {
            // content json


            postData = new TLWriterJson().object(settings).toBytes();
            contentLength = postData.length;
            postMimeType = "application/json;charset=UTF-8";
        }
    }

    @Override
    protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {

        return execute(new UserSettingsCallback(this));
    }


}
