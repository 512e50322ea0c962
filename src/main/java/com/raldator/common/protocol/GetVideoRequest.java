package com.raldator.common.protocol;

import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.LogFormat;
import com.raldator.common.root.TLRequestCompletion;

import java.io.UnsupportedEncodingException;

/**
 * The object is to be used to fetch a video from the backend using the API.
 */
public class GetVideoRequest extends ResponseApiRequest {

    /**
     * Video ID formatted into the endpoint URL when the request is prepared; it must be set before
     * prepareRequest runs.
     */
    private String videoId;

    public GetVideoRequest(ProtocolContext context, TLApiTarget target) {
        super(context, TLApi.VIDEO, target, "Get");
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    /**
     * Builds a video get URL using the specified arguments without constructing the request.
     *
     * @param target  The consumer's context.
     * @param videoId The video's ID.
     * @param scope   The user's scope.
     * @return A URL to get the specified video.
     */
    public static String buildUrlWithScope(TLApiTarget target, String videoId, int scope) {
        // The video ID is a format argument of the VIDEO endpoint, as in prepareRequest.
        UrlBuilder urlBuilder = new UrlBuilder(TLApi.VIDEO.getUrl(target, videoId));
        // The scope mask is rendered to its string form with the same flag as prepareRequest, so
        // both URLs carry the same scope.
        urlBuilder.params.put("scope", TLScope.maskToString(scope, false));

        // Unlike prepareRequest, this URL carries no version, client ID or authorization header.
        return urlBuilder.build();
    }

    @Override
    protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {
        // Print data for debugging.
        try {
            context.debug("TLApiRequestGetVideo::processResponse: response:");
            // The body is decoded as UTF-8 only for logging; a decoding failure is ignored so it
            // cannot stop the response from being processed.
            LogFormat.logText(context, new String(responseData.getData(), "UTF-8"));
        } catch (UnsupportedEncodingException ignore) {
        }

        // Parsing runs first so that errorDetails is filled from any "error" object in the body
        // before it is checked below.
        TLRequestCompletion completion = execute(new GetVideoCallback(this));

        // The "not_found" and "not_permitted" errors become a successful completion that carries a
        // result code, replacing any parsed response. Other error codes keep the completion that
        // execute returned.
        if (null != errorDetails) {
            // Override status for specific error codes.
            if ("not_found".equals(errorDetails.code)) {
                // Just set the NOT_FOUND code and return the request as a success.
                response = new TLApiObjectGenericResponse();
                ((TLApiObjectGenericResponse) response).mCode = TLApiCodeGetObject.NOT_FOUND;
                completion = TLRequestCompletion.SUCCESS;

            } else if ("not_permitted".equals(errorDetails.code)) {
                // Just set the ACCESS_DENIED code and return the request as a success.
                response = new TLApiObjectGenericResponse();
                ((TLApiObjectGenericResponse) response).mCode = TLApiCodeGetObject.ACCESS_DENIED;
                completion = TLRequestCompletion.SUCCESS;
            }
        }
        return completion;
    }

    @Override
    protected void parseResponse() {
        // The video ID fills the format argument of the VIDEO endpoint URL.
        UrlBuilder urlBuilder = urlBuilder(videoId);
        urlBuilder.params.put("scope", TLScope.maskToString(scopeMask, false));
        addVersion(urlBuilder.params);
        addClientCredentials(urlBuilder.params, false);
        // This throws IllegalAccessError when no access token has been set, so setAccessToken must
        // be called before preparing.
        addAuthorization();
        url = urlBuilder.build();
    }

}
