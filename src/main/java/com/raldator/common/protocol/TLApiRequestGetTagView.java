/*
 * Requests the tag view for a page URL through a GET whose query holds the URL, the version and
 * the client credentials; no authorization is added. processResponse parses with
 * TagViewResponseHandler. When parsing fails without producing any response, it substitutes
 * TLTagView.EMPTY and reports success. A helper rewrites protocol-relative URLs to https, and a
 * package-level enum maps image and video codes without regard to case.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.TLRequestCompletion;

import java.io.UnsupportedEncodingException;

public class TLApiRequestGetTagView extends ResponseApiRequest {
    /**
     * Builds the same endpoint with only the url parameter, and no version or credentials.
     */
    public static String getTagViewUrl(TLApiTarget apiTarget, String url) {
        UrlBuilder builder = new UrlBuilder(TLApi.TAG_VIEW.getUrl(apiTarget, new Object[0]));
        builder.params.put("url", url);
        return builder.build(); }

    public TLApiRequestGetTagView(ProtocolContext context, TLApiTarget apiTarget)
        { super(context, TLApi.TAG_VIEW, apiTarget, "Get"); }

    public void setUrl(String url)
        { this.pageUrl = url; }

    @Override
    protected void parseResponse() {
        UrlBuilder url = this.newUrlBuilder();
        url.params.put("url", this.pageUrl);
        this.addVersion(url.params);
        this.addClientCredentials(url.params, false);
        this.url = url.build(); }

    @Override
    protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {
        // Other errors, and a parse failure that still left a response in place, pass through
        // unchanged.
        TLRequestCompletion completion = this.execute(new TagViewResponseHandler(this));
        // an unparsable body with no result counts as an empty tag view
        if (completion == TLRequestCompletion.ERROR_PARSE && this.response == null)
            { this.response = TLTagView.EMPTY;
            completion = TLRequestCompletion.SUCCESS; }
        return completion; }

    /**
     * Only values starting with // change, gaining an https: prefix in front. An empty value, or
     * one that already has a scheme, comes back as given.
     */
    static String toHttps(String url)
        { return CommonUtils.isEmpty(url) || !url.startsWith("//") ? url : ("https:" + url); }

    enum Variant {
        IMAGE("image"), VIDEO("video");
        public static final long serialVersionUID = 1L;
        Variant(String code) { this.mCode = code; }
        /**
         * Compares the code against each variant's code in declaration order, ignoring case, so
         * Video yields VIDEO. An empty code, or one that matches nothing, yields null.
         */
        public static Variant fromCode(String code)
            { Variant variant = null;
            if (!CommonUtils.isEmpty(code)) {
                Variant[] values = values();
                for (int index = 0, total = values.length; index < total; ++index)
                    { Variant v = values[index];
                    if (code.equalsIgnoreCase(v.mCode))
                        { variant = v;
                        break; } } }
            return variant; }
        public final String mCode; }

    /**
     * Set through setUrl and read when the request is built.
     */
    String pageUrl;
}
