/*
 * Photo search request. Setters store the filters, and parseResponse turns them into query
 * parameters on top of the shared method, key and format ones. processResponse creates a fresh
 * Response and runs the shared execute pipeline with a SearchRequestBuilder, which fills the
 * paging counts and the photo list. The static buildUrl builds a similar URL from arguments, with
 * no request object needed.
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

public class TLFlickrApiRequestPhotosSearch extends FlickrApiResponseRequest {

    /**
     * Photos are appended in the order the array is parsed; the paging counts come from the
     * enclosing photos object.
     */
    public static class Response implements LevelFilter, Serializable {

        public static final long serialVersionUID = 4L;

        public int mPageIndex;  // A int with current page of result returned
        public int mPageSize;   // A int with the number of photos per page of result requested
        public int mPageCount;  // A int with the number of pages of result available in the set requested.
        public int mTotalCount; // The total number of photos in the set requested.

        public final ArrayList<TLFlickrPhoto> mList = new ArrayList<TLFlickrPhoto>();

        @Override
        public String toString() {
            final StringBuilder result = new StringBuilder();
            result.append("{items:");
            result.append(CommonUtils.toDebugString(mList));
            result.append(", p.i:");
            result.append(mPageIndex);
            result.append(", p.s:");
            result.append(mPageSize);
            result.append(", p.c:");
            result.append(mPageCount);
            result.append(", t.c:");
            result.append(mTotalCount);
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
    
    /**
     * Puts only method and the filters; api_key, format and nojsoncallback are left out, unlike
     * parseResponse.
     */
    public static String buildUrl(final String filter,
                                  final String licenseIDs,
                                  final boolean commonsOnly,
                                  final int maxResults,
                                  final String extras) {
        final UrlBuilder builder = new UrlBuilder(TLFlickrApi.PHOTOS_SEARCH.mType.mUri);

        builder.params.put("method", TLFlickrApi.PHOTOS_SEARCH.mMethod);

        // text is always sent, as an empty value when filter is null.
        builder.params.put("text", CommonUtils.emptyIfNull(filter));
        if (!CommonUtils.isEmpty(licenseIDs)) {
            builder.params.put("license", licenseIDs);
        }
        if (commonsOnly) {
            builder.params.put("is_commons", "1");
        }
        // A zero or negative maxResults leaves per_page out entirely.
        if (maxResults > 0) {
            builder.params.put("per_page", Integer.toString(maxResults));
        }
        if (!CommonUtils.isEmpty(extras)) {
            builder.params.put("extras", extras);
        }

        return builder.build();
    }

    /**
     * Filter state read by parseResponse. Zero, false, null or empty values leave the matching
     * parameter out, except text, which is always sent.
     */
    private String text;
    private String license;
    private String extras;
    private boolean commons;
    private int perPage;
    private int page;

    public TLFlickrApiRequestPhotosSearch(final FlickrConfig config) {
        super(config, TLFlickrApi.PHOTOS_SEARCH, null);
    }

    /**
     * Example: text null, commons true, perPage 20 and the rest unset give an empty text,
     * is_commons=1 and per_page=20 besides the shared parameters; page, license and extras are
     * omitted.
     */
    @Override
    protected void parseResponse() {
        final UrlBuilder builder = createRequest(true);

        builder.params.put("text", CommonUtils.emptyIfNull(text));
        if (!CommonUtils.isEmpty(license)) {
            builder.params.put("license", license);
        }
        if (commons) {
            builder.params.put("is_commons", "1");
        }
        if (perPage > 0) {
            builder.params.put("per_page", Integer.toString(perPage));
        }
        if (page > 0) {
            builder.params.put("page", Integer.toString(page));
        }
        if (!CommonUtils.isEmpty(extras)) {
            builder.params.put("extras", extras);
        }

        url = builder.build();
    }

    @Override
    protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {
        TLRequestCompletion result = TLRequestCompletion.ERROR_INTERNAL;
        // Created before execute because SearchPageHandler and SearchPhotoHandler cast it and fill
        // it during parsing; a new instance per call keeps the results of an earlier run out.
        response = new Response();

        result = execute(new SearchRequestBuilder(this));
        if (result != TLRequestCompletion.SUCCESS) {
        }

        return result;
    }

    public void setText(final String filter) {
        text = filter;
    }

    public void setCommons(final boolean match) {
        commons = match;
    }

    /**
     * ids is sent as given in the license parameter, and its format is not checked here.
     */
    public void setLicense(final String ids) {
        license = ids;
    }

    public void setPerPage(final int count) {
        perPage = count;
    }

    public void setExtras(final String value) {
        extras = value;
    }

}
