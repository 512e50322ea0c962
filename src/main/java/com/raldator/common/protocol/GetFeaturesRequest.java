/*
 * Builds the features URL with version, client credentials and authorization, and parses the reply
 * through a FeaturesCallback chain that ends in an AppFeatures response.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.TLRequestCompletion;

import java.io.UnsupportedEncodingException;

/**
 * API request for server side features
 */
public class GetFeaturesRequest extends ResponseApiRequest {

  @Override
  protected void parseResponse() {

    UrlBuilder urlBuilder = urlBuilder();

    addVersion(urlBuilder.params);

    addClientCredentials(urlBuilder.params, false);

    addAuthorization();

    url = urlBuilder.build();
  }

  public GetFeaturesRequest(ProtocolContext context, TLApiTarget target) {
    super(context, TLApi.GET_FEATURES, target);
  }

  @Override
  protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {
    FeaturesCallback callback = new FeaturesCallback(this);
    // The callback's parse task writes its result into this request's response field.
    return execute(callback);
  }

}
