/*
 * Builds request URIs for the app's internal data sources, each with its own scheme and path plus
 * short query parameters, using UrlBuilder. Every builder starts a fresh UrlBuilder, fills its
 * params map and returns the built string; nothing is shared between calls.
 */
package com.raldator.android.data;

import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectType;

public class RequestUris {

    /**
     * Uses the object's local uuid, not its remote one, as the "u" parameter of a user URI.
     */
    public static String buildObjectUrl(final TLObjectBrief object, final String providerUri) {
        return buildUserUrl(object.mUuidLocal, providerUri);
    }

    /**
     * Puts the uuid under "u" and the provider URI under "r".
     */
    public static String buildUserUrl(final String schemeUuid, final String providerUriParam) {
        com.raldator.common.http.UrlBuilder builder = new com.raldator.common.http.UrlBuilder("user:///");
        builder.params.put("u", schemeUuid);
        builder.params.put("r", providerUriParam);
        return builder.build();
    }

    /**
     * The "d" parameter carries the flag as the text "true" or "false".
     */
    public static String buildOpenGraphUrl(final String uri, final boolean isUuid) {
        com.raldator.common.http.UrlBuilder builder = new com.raldator.common.http.UrlBuilder("opengraph:///");
        builder.params.put("r", uri);
        builder.params.put("d", Boolean.valueOf(isUuid).toString());
        return builder.build();
    }

    /**
     * The request flag is sent as its decimal text under "c", next to the query "q" and profile
     * "s".
     */
    public static String buildSuggestSearchUrl(final String query, final String profile, final int requestFlag) {
        com.raldator.common.http.UrlBuilder builder = new com.raldator.common.http.UrlBuilder("suggest:///search");
        builder.params.put("q", query);
        builder.params.put("s", profile);
        builder.params.put("c", Integer.toString(requestFlag));
        return builder.build();
    }

    /**
     * Same as the search form but on the item path and without a count flag.
     */
    public static String buildSuggestItemUrl(final String query, final String profile) {
        com.raldator.common.http.UrlBuilder builder = new com.raldator.common.http.UrlBuilder("suggest:///item");
        builder.params.put("q", query);
        builder.params.put("s", profile);
        return builder.build();
    }

    /**
     * Checks a URL against one API target, sent as the target's code under "t".
     */
    public static String buildExistsUrl(final TLApiTarget target, final String url) {
        com.raldator.common.http.UrlBuilder builder = new com.raldator.common.http.UrlBuilder("scenes:///exists");
        builder.params.put("u", url);
        builder.params.put("t", target.mCode);
        return builder.build();
    }

    /**
     * Identifies the object by the type code, the uuid and the target code.
     */
    public static String buildTouchesUrl(final TLApiTarget target, final TLObjectType type, final String uuid) {
        com.raldator.common.http.UrlBuilder builder = new com.raldator.common.http.UrlBuilder("touches:///");
        builder.params.put("ty", type.mCode);
        builder.params.put("u", uuid);
        builder.params.put("t", target.mCode);
        return builder.build();
    }

}
