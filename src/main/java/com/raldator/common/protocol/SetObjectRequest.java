/*
 * Prepares a POST for the "Set" touch action. The object id goes in the URL path, while version
 * and client credentials travel as a form-encoded body whose length sets the content length.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.TLHttpRequestType;
import com.raldator.common.http.UrlBuilder;

import java.util.LinkedHashMap;

/**
 * An API request used to set an object's touch state
 */
public class SetObjectRequest extends TLApiRequestGenericObjectTouchBase {

  @Override
  protected void parseResponse() {

    requestType = TLHttpRequestType.POST;
    UrlBuilder urlBuilder = urlBuilder(new Object[]{objectId});

    // A separate ordered map keeps these parameters out of the URL query and fixes their order in
    // the body.
    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
    addVersion(params);
    addClientCredentials(params, false);

    // set the post data
    postData = UrlBuilder.toQueryBytes(params);

    // set post header
    contentLength = postData.length;
    postMimeType = "application/x-www-form-urlencoded";

    addAuthorization();

    url = urlBuilder.build();
  }

  public SetObjectRequest(ProtocolContext context, TLApiTarget target, TLObjectType destType) {
    super(context, target, destType, "Set");
  }

}
