/*
 * Request for the license list. parseResponse builds the URL with only the shared parameters.
 * processResponse creates an empty Response, then runs the shared execute pipeline with a
 * LicensesRequestBuilder so that parsed licenses land in its list.
 */
package com.raldator.common.protocol.flickr;

import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLRequestCompletion;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class TLFlickrApiRequestPhotosLicensesGet extends FlickrApiResponseRequest {

    /**
     * Returns the bare endpoint URL with no parameters at all, unlike the URL the request itself
     * builds.
     */
    public static String buildUrl() {
        final UrlBuilder builder = new UrlBuilder(TLFlickrApi.PHOTOS_LICENSES_GETINFO.mType.mUri);
        return builder.build();
    }

    public static class Response implements LevelFilter, Serializable {

        public static final long serialVersionUID = 2L;

        public final ArrayList<TLFlickrLicense> mList = new ArrayList<TLFlickrLicense>();

        @Override
        public String toString() {
            final StringBuilder result = new StringBuilder();
            result.append("{items:");
            result.append(CommonUtils.toDebugString(mList));
            result.append('}');

            return result.toString();
        }

        @Override
        public boolean accepts(final Logger context) {
            return acceptsAtLevel(context, 0);
        }

        @Override
        public boolean acceptsAtLevel(final Logger context, final int level) {
            return CommonUtils.acceptsAllAtLevel(mList, context, level);
        }
    }

    public TLFlickrApiRequestPhotosLicensesGet(final FlickrConfig config) {
        super(config, TLFlickrApi.PHOTOS_LICENSES_GETINFO, null);
    }

    @Override
    protected void parseResponse() {
        final UrlBuilder builder = createRequest(true);
        url = builder.build();
    }

    @Override
    protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {
        TLRequestCompletion result = TLRequestCompletion.ERROR_INTERNAL;
        // Must be assigned before execute, since the license handlers cast it and append to it
        // during parsing.
        response = new Response();

        result = execute(new LicensesRequestBuilder(this));
        if (result != TLRequestCompletion.SUCCESS) {
        }

        return result;
    }
}
