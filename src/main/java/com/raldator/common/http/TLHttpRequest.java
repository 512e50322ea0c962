/*
 * Abstract base for one HTTP exchange. It keeps the request fields (the type starts as GET, plus
 * url, headers and form body) and the received status, content type and bytes. Subclasses
 * implement parseResponse, which in the protocol requests builds the URL and body. They may
 * override processResponse, whose default counts only status 200 as success. The same object
 * carries cache metadata: setCacheInfo loads an etag and timestamp from a stored ResourceMeta, and
 * createCacheInfo builds a new ResourceMeta from the response's max-age, expiry and cache key.
 * dump logs the exchange through the Logger given at construction.
 */
package com.raldator.common.http;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LogFormat;
import com.raldator.common.root.Logger;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.TLRequestCompletion;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public abstract class TLHttpRequest {
    protected final String name;
    public final Logger context;

    protected TLHttpRequestType requestType = TLHttpRequestType.GET;
    protected String url;
    protected String cookie;
    protected final HashMap<String, String> headers = new HashMap<>();
    protected String postMimeType;
    protected byte[] postData;
    protected boolean enabled = true;
    int[] extraFlags;

    protected TLRequestCompletion completion;
    protected int statusCode;
    protected String contentType;
    protected int contentLength = -1;
    protected String contentEncoding;
    protected ResponseData responseData;
    protected int retryCount;

    protected String cacheKeyBase;
    protected String cacheKey;
    protected long cacheTime;
    protected long createdTime;
    protected long expiresAt;
    protected long maxAgeSeconds;

    protected InputStream openStream() throws FileNotFoundException {
        // The default has no stream to give and always throws, so a subclass that reads from a
        // stream must override this.
        throw new FileNotFoundException("No stream set");
    }

    protected abstract void parseResponse();

    protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {
        return statusCode == 200 ? TLRequestCompletion.SUCCESS : TLRequestCompletion.ERROR_API;
    }

    protected void onComplete() {
        return;
    }

    public final TLRequestCompletion getCompletion() {
        return completion;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public TLHttpRequest(Logger context, String name) {
        this.context = context;
        this.name = name;
    }

    public String toString() {
        return this.name;
    }

    public void dump(boolean forceDumpPostBody) {
        dumpWithOptions(forceDumpPostBody, true);
    }

    public void dumpWithOptions(boolean forceDumpPostBody, boolean dumpBody) {
        context.debug("dump[" + this.name + "] - type:[" + this.requestType + "], url: [" +
                this.url + "] ");

        context.debug("dump[" + this.name + "] - status: " + this.statusCode);

        context.debug("dump[" + this.name + "] - response of type[" + contentType + "]: ");
        // The response body is logged only when asked for and when a response has been stored;
        // status and content type are logged regardless.
        if (dumpBody && responseData != null) {
            LogFormat.logBody(context, contentType, this.responseData.data,
                    0, this.responseData.length);
        }

        if (forceDumpPostBody) {
            context.debug("dump[" + this.name + "] - POST DATA: mime[" + postMimeType + "]");
            if (postData != null) {
                context.debug("dump[" + this.name + "] - POST DATA: inplace:");
                LogFormat.logBody(context, postMimeType, postData, 0, postData.length);
            }
        }
    }

    protected final boolean validateContentType(String contentType) {
        // The comparison ignores case and is called on the argument, so a stored content type of
        // null simply fails the check.
        if (!contentType.equalsIgnoreCase(this.contentType)) {
            context.debug("TLHttpRequest::validateResponseDataContentType: [" +
                    this.name + "] - invalid response data content type: got[" + this.contentType + "], required[" + contentType + "]");
            return false;
        }
        return true;
    }

    protected final boolean validateContentTypeStartsWith(String contentTypePart) {
        // Unlike validateContentType, this prefix test is case-sensitive, and an empty content
        // type fails before startsWith runs.
        if (CommonUtils.isEmpty(contentType) || !contentType.startsWith(contentTypePart)) {
            context.debug("TLHttpRequest::validateResponseDataContentTypeStartsWith: [" +
                    this.name + "] - invalid response data content type: got[" + this.contentType + "], required start part[" + contentTypePart + "]");
            return false;
        }
        return true;
    }

    public final void setCacheInfo(ResourceMeta ri) {
        // A null meta leaves the previous cache key and time untouched; an empty etag clears the
        // key, and a non-positive timestamp becomes 0.
        if (ri != null) {
            this.cacheKeyBase = (!CommonUtils.isEmpty(ri.etag)) ? ri.etag : null;
            this.cacheTime = (ri.timestamp > 0) ? ri.timestamp : 0;
        }
    }

    public final ResourceMeta createCacheInfo(long deltaUpdateToMillis, long deltaExpireToMillis) {
        return this.createCacheInfoWithOptions(deltaUpdateToMillis, deltaExpireToMillis, false);
    }

    public final ResourceMeta createCacheInfoWithOptions(long deltaUpdateToMillis, long deltaExpireToMillis, boolean skipServerExpirations) {
        ResourceMeta ri = new ResourceMeta();
        long now = ResourceMeta.currentTime();
        ri.uri = this.url;
        // The creation time wins when known; otherwise the meta is stamped with the current time.
        ri.timestamp = (this.createdTime > 0) ? this.createdTime : now;

        if (skipServerExpirations) {
            ri.expiresAt = now + deltaExpireToMillis;
        } else {
            // Expiry precedence is max-age, then the absolute expiresAt, then the caller's delta;
            // e.g. maxAgeSeconds 60 at now = 1000 ms gives expiresAt 61000, whatever the delta.
            if (this.maxAgeSeconds > 0) { // TAKE Max-Age as an indicator - the best
                ri.expiresAt = now + (this.maxAgeSeconds * 1000);
            } else if (this.expiresAt > 0) {
                ri.expiresAt = this.expiresAt;
            } else { // fallback on DeltaExpire
                ri.expiresAt = now + deltaExpireToMillis;
            }
        }
        // A non-positive update delta yields 0 rather than a time in the past.
        ri.updatedAt = (deltaUpdateToMillis > 0) ? now + deltaUpdateToMillis : 0;
        // The etag stored is cacheKey, not the cacheKeyBase that setCacheInfo fills, and an empty
        // key becomes null.
        ri.etag = !CommonUtils.isEmpty(this.cacheKey) ? this.cacheKey : null;
        return ri;
    }

    /** Whether the request may be sent as a conditional one, from the cache info it was given. */
    public final void setCacheable(boolean cacheable) {
        this.enabled = cacheable;
    }

    public final void setExtraFlags(int[] ff) {
        this.extraFlags = ff;
    }
}
