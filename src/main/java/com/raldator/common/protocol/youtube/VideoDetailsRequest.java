/*
 * Fetches one video's details from the YouTube Data API and parses them into a TLSuggestVideo.
 * Callers set the API key and video id; parseResponse builds the URL, and processResponse checks
 * the reply and parses it. A tree of step nodes walks the JSON: VideoUriStep creates the details
 * for an item, and the other steps fill them from the nested objects.
 */
package com.raldator.common.protocol.youtube;

import com.raldator.common.http.TLHttpRequest;
import com.raldator.common.http.UrlBuilder;
import com.raldator.common.protocol.TLSuggestVideo;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.JsonBinder;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLRequestCompletion;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Youtube API video details request
 */
public class VideoDetailsRequest extends TLHttpRequest {

  String videoId;

  private String apiKey;

  TLSuggestVideo details;

  public VideoDetailsRequest(Logger context) {
    super(context, "YT GetVideoDetails");
  }

  public void setApiKey(String key) {
    apiKey = key;
  }

  public void setVideoId(String id) {
    videoId = id;
  }

  public TLSuggestVideo getDetails() {
    return details;
  }

  @Override
  protected void parseResponse() {

    // The fixed query asks for the id, snippet, contentDetails and statistics parts, with %2C as
    // an encoded comma; the builder appends id and key.
    UrlBuilder urlBuilder = new UrlBuilder("https://www.googleapis.com/youtube/v3/videos?part=id%2Csnippet%2CcontentDetails%2Cstatistics");

    urlBuilder.params.put("id", videoId);

    urlBuilder.params.put("key", apiKey);

    url = urlBuilder.build();
  }

  @Override
  protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {

    // A 404 counts as success without the body being parsed; any other non-200 status is an API
    // error.
    if (statusCode == 404) {
      // page not found
      return TLRequestCompletion.SUCCESS;
    } else if (statusCode != 200) {
      return TLRequestCompletion.ERROR_API;
    }

    if (!validateContentType("application/json; charset=UTF-8")) {
      return TLRequestCompletion.ERROR_API;
    }

    JsonBinder json = new JsonBinder(context);

    // add steps...
    JsonBinder.Node root = json.setRoot(JsonBinder.createRootNode());

    // items
    JsonBinder.Node items = root.addArrayChild("items", JsonBinder.createRootNode());

    // item{}
    JsonBinder.Node item = items.addObjectChild(null, new VideoUriStep(this));

    // items/snippet{}
    JsonBinder.Node snippet = item.addObjectChild("snippet", new TitleStep(this));

    // items/snippet/thumbnails{}
    JsonBinder.Node thumbnails = snippet.addObjectChild("thumbnails", JsonBinder.createRootNode());

    // items/snippet/thumbnails/default{}
    thumbnails.addObjectChild("default", new DefaultThumbnailStep(this));

    // items/snippet/thumbnails/medium{}
    thumbnails.addObjectChild("medium", new MediumThumbnailStep(this));

    // items/contentDetails{}
    item.addObjectChild("contentDetails", new DurationStep(this));

    // items/statistics{}
    item.addObjectChild("statistics", new ViewCountStep(this));

    // process the json
    json.parse(responseData.asString());

    // If no item was parsed, the result is success with null details; otherwise the details must
    // pass the level check at level 0, or the result is a parse error.
    return (null == details) ? TLRequestCompletion.SUCCESS : (!CommonUtils.acceptsAtLevel((LevelFilter) details, context, 0))
        ? TLRequestCompletion.ERROR_PARSE
        : TLRequestCompletion.SUCCESS;
  }

  /**
   * Parses an ISO 8601 duration into milliseconds, 0 if it can't be parsed
   */
  public static long parseDuration(String s) {

    // invalid time string
    if (CommonUtils.isEmpty(s)) {
      return 0L;
    }

    long d = 0;

    String expr = "";

    Pattern p;
    Matcher m;

    // P(W)W(D)DT(H)H(M)M(S)S
    expr = "P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?";

    // Every component is optional, so "P" or "PT" on its own matches and yields 0; fractional
    // seconds such as PT1.5S do not match and also yield 0.
    p = Pattern.compile(expr);
    m = p.matcher(s);
    if (m.matches()) {
      try {
        // Sums the components in milliseconds, e.g. P1DT2H3M gives 86400000 + 7200000 + 180000 =
        // 93780000; a number too large for an int throws and leaves 0.
        d = groupValue(m, 1) * 604800000L
            + groupValue(m, 2) * 86400000L
            + groupValue(m, 3) * 3600000L
            + groupValue(m, 4) * 60000L
            + groupValue(m, 5) * 1000L;
      } catch (NumberFormatException e) {
        // keep 0
      }
    }

    return d;
  }

  /**
   * Value of an optional numeric group, 0 when the component is absent
   */
  private static long groupValue(Matcher m, int group) {
    String v = m.group(group);
    return (null == v) ? 0L : Integer.parseInt(v);
  }

}
