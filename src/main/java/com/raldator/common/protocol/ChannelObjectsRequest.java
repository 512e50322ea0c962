package com.raldator.common.protocol;

import com.raldator.common.http.UrlBuilder;

/**
 * Channels request
 */
public class ChannelObjectsRequest extends TLApiRequestGetSceneStreamBase {

  /**
   * Set channel id
   *
   * @param i channel id
   */
  public void setChannelId(String i) {
    channelId = i;
  }

  /**
   * Build url
   *
   * @param target target server
   * @param id     channel id
   * @return the url
   */
  public static String buildUrl(TLApiTarget target, String id) {
    return buildUrlWithScope(target, id, 0);
  }

  /**
   * Build url
   *
   * @param target target server
   * @param id     channel id
   * @param scope  scope
   * @return the url
   */
  public static String buildUrlWithScope(TLApiTarget target, String id, int scope) {
    // The scope parameter is always present; buildUrl sends scope 0.
    UrlBuilder urlBuilder = new UrlBuilder(TLApi.CHANNEL_OBJECTS.getUrl(target, id));
    urlBuilder.params.put("scope", TLScope.maskToString(scope, false));
    return urlBuilder.build();
  }

  /**
   * Channel id
   */
  private String channelId;

  @Override
  protected void parseResponse() {
    // The channel id must be set through setChannelId before the request runs, because it fills
    // the url path.
    applyStreamParams(urlBuilder(new Object[]{channelId}));
  }

  public ChannelObjectsRequest(ProtocolContext context, TLApiTarget target) {
    super(context, TLApi.CHANNEL_OBJECTS, target, "Get", null);
  }

}
