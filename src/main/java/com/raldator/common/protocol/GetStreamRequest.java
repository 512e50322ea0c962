/*
 * Requests one of the common scene streams. toApi maps the TLStreamCommon value to its TLApi
 * endpoint, both for the request itself and for the static URL builders. parseResponse hands a
 * fresh URL builder to the base class's stream parameters.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.UrlBuilder;

/**
 * Performs a {@code GET} request for a {@link TLStreamCommon} stream.
 */
public class GetStreamRequest extends TLApiRequestGetSceneStreamBase {
    
    /** Stream request properties */
    public final TLStreamCommon streamCommon;

    //
    // Construction
    //

    public GetStreamRequest(ProtocolContext context, TLApiTarget target, TLStreamCommon streamCommon) {
        // toApi is called before super, so the endpoint is fixed from streamCommon at
        // construction.
        super(context, toApi(streamCommon), target, null, null);
        this.streamCommon = streamCommon;
    }

    public static String buildUrl(TLApiTarget target, TLStreamCommon streamCommon) {
        // Uses a scope mask of 0, so the scope parameter is whatever TLScope.maskToString(0,
        // false) yields.
        return GetStreamRequest.buildUrlWithScope(target, streamCommon, 0);    
    }

    public static String buildUrlWithScope(TLApiTarget target, TLStreamCommon streamCommon, int scopes) {
        // Builds on the same endpoint mapping the request uses, then adds the scope mask as the
        // "scope" query parameter.
        UrlBuilder builder = new UrlBuilder(GetStreamRequest.toApi(streamCommon).getUrl(target));
        builder.params.put("scope", TLScope.maskToString(scopes, false));
        return builder.build();
    }

    //
    // Protected
    //

    @Override
    protected void parseResponse() {
        // Despite its name, this prepares the outgoing request; the base class applies the stream
        // parameters to the new builder.
        applyStreamParams(newUrlBuilder());
    }

    //
    // Private
    //

    private static TLApi toApi(TLStreamCommon streamCommon) {
        TLApi api = null;
        if (streamCommon != null) {
            // A null streamCommon, or a value with no case here, leaves api null.
            switch (streamCommon) {
                case INTERESTING: api = TLApi.GET_STREAM_INTERESTING; break;
                case HOT_TODAY: api = TLApi.GET_STREAM_HOT_TODAY; break;
                case HOT_THIS_WEEK: api = TLApi.GET_STREAM_HOT_THIS_WEEK; break;
            }
        }
        return api;
    }
}
