/*
 * Prepares a DELETE for the "Reset" touch action. The object id fills the API path, and version,
 * client credentials and authorization are added the same way as for the get request.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.TLHttpRequestType;
import com.raldator.common.http.UrlBuilder;

/**
 * An API request to reset an object's touch state
 */
public class ResetObjectRequest extends TLApiRequestGenericObjectTouchBase {

  @Override
  protected void parseResponse() {

    requestType = TLHttpRequestType.DELETE;

    UrlBuilder urlBuilder = urlBuilder(new Object[]{objectId});

    addVersion(urlBuilder.params);

    addClientCredentials(urlBuilder.params, false);

    addAuthorization();

    url = urlBuilder.build();
  }

  public ResetObjectRequest(ProtocolContext context, TLApiTarget target, TLObjectType destType) {
    super(context, target, destType, "Reset");
  }

}
