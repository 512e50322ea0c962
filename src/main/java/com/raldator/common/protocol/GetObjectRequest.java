package com.raldator.common.protocol;

import com.raldator.common.http.UrlBuilder;

/**
 * Builds a plain GET request with all parameters in the query string.
 */
public class GetObjectRequest extends TLApiRequestGenericObjectTouchBase {

  @Override
  protected void parseResponse() {

    UrlBuilder urlBuilder = createUrlBuilder(new Object[]{objectId});

    addParams(urlBuilder.params);

    addCommonParams(urlBuilder.params, false);

    // Called only after the params are complete and before the url is built.
    prepareRequest();

    url = urlBuilder.build();
  }

  public GetObjectRequest(ProtocolContext context, TLApiTarget target, TLObjectType destType) {
    super(context, target, destType, "Get");
  }

}
