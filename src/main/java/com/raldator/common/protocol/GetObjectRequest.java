/*
 * Builds the URL for the "Get" touch action: the object id fills the API path, version and client
 * credentials go in the query, and authorization is added before the URL is built.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.UrlBuilder;

public class GetObjectRequest extends TLApiRequestGenericObjectTouchBase {

  @Override
  protected void parseResponse() {

    UrlBuilder urlBuilder = urlBuilder(new Object[]{objectId});

    addVersion(urlBuilder.params);

    addClientCredentials(urlBuilder.params, false);

    addAuthorization();

    url = urlBuilder.build();
  }

  public GetObjectRequest(ProtocolContext context, TLApiTarget target, TLObjectType destType) {
    super(context, target, destType, "Get");
  }

}
