/*
 * Asks for suggestions for a page URL. parseResponse puts the page URL, scope and item count into
 * the query string, together with a fixed limit value, the version and client credentials, and
 * then adds authorization. processResponse installs an empty Response whose list
 * SuggestionsResponseHandler fills.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLRequestCompletion;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class TLApiRequestGetSuggestions extends ResponseApiRequest {
    public static class Response implements LevelFilter, Serializable {
        public static final long serialVersionUID = 3L;
        public final ArrayList mList = new ArrayList();

        @Override public String toString() {
            return CommonUtils.toDebugString(this.mList); }
        @Override public boolean accepts(Logger logger) {
            return this.acceptsAtLevel(logger, 0); }
        @Override public boolean acceptsAtLevel(Logger logger, int level) {
            return CommonUtils.acceptsAllAtLevel(this.mList, logger, level); } }

    private String pageUrl;
    private String scope;
    /**
     * No floor is applied to this count. If setItemCount is never called, the request sends
     * items=0.
     */
    private int itemCount;
    public TLApiRequestGetSuggestions(ProtocolContext context, TLApiTarget target) {
        // This constructor passes no request name to the parent.
        super(context, TLApi.GET_SUGGEST, target); }

    public void setUrl(String value) { this.pageUrl = value; }
    public void setScope(String value) { this.scope = value; }
    public void setItemCount(int value) { this.itemCount = value; }
    @Override protected void parseResponse() {
        UrlBuilder url = this.newUrlBuilder();
        // The limit parameter is always the literal search, whatever the other settings are.
        url.params.put("limit", "search");
        // The page URL and scope are added as they are, with no emptiness check, so values that
        // were never set reach the URL builder as null.
        url.params.put("url", this.pageUrl);
        url.params.put("scope", this.scope);
        url.params.put("items", Integer.toString(this.itemCount));
        this.addVersion(url.params);
        this.addClientCredentials(url.params, false);
        this.addAuthorization();
        this.url = url.build(); }
    @Override protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {
        this.response = new Response();
        return this.execute(new SuggestionsResponseHandler(this)); } }
