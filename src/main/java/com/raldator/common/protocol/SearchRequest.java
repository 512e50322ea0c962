package com.raldator.common.protocol;

import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.CommonUtils;

/**
 * The object is to be used to perform a scene search using the API.
 */
public class SearchRequest extends TLApiRequestGetSceneStreamBase {

    /**
     * A null query is sent as an empty "q".
     */
    private String query;
    private TLSearchArea area;


    public SearchRequest(ProtocolContext context, TLApiTarget target) {
        // "totalHits" is passed to the stream base, which uses it as the key for the hit count.
        super(context, TLApi.SEARCH, target, "Get", "totalHits");
    }

    @Override
    protected void parseResponse() {
        UrlBuilder urlBuilder = newUrlBuilder();
        urlBuilder.params.put("q", CommonUtils.emptyIfNull(query));
        // The area is turned into the "limit" code; when there is no code, "limit" is left out.
        String limit = TLSearchArea.getCode(area);

        if (!CommonUtils.isEmpty(limit)) {
            urlBuilder.params.put("limit", limit);
        }

        // completeRequest adds the remaining shared parameters and builds the URL.
        applyStreamParams(urlBuilder);
    }

    public static String buildUrl(TLApiTarget target, String query, TLSearchArea area) {
        // A scope mask of zero is passed.
        return buildUrlWithScope(target, query, area, 0);
    }

    /**
     * Builds a search URL using the specified arguments without constructing the request.
     *
     * @param target    The consumer's context.
     * @param query     The search query.
     * @param area      The place which we want to limit the search response to.
     * @param scopeMask The user+consumer's scope.
     * @return A URL to perform the matching search.
     */
    public static String buildUrlWithScope(
            TLApiTarget target,
            String query,
            TLSearchArea area,
            int scopeMask) {

        UrlBuilder urlBuilder = new UrlBuilder(TLApi.SEARCH.getUrl(target));
        urlBuilder.params.put("q", CommonUtils.emptyIfNull(query));
        // Unlike prepareRequest, "limit" is always present here, and it is empty when there is no
        // area code.
        urlBuilder.params.put("limit", CommonUtils.emptyIfNull(TLSearchArea.getCode(area)));
        urlBuilder.params.put("scope", TLScope.maskToString(scopeMask, false));
        return urlBuilder.build();
    }

    /**
     * Set the query for performing a scene search.
     *
     * @param query The scene search query.
     */
    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Set the place for which the request is targeted.
     *
     * @param area A place to filter the search query to.
     */
    public void setArea(TLSearchArea area) {
        this.area = area;
    }
}
