/*
 * First stage of a multistage upload: a POST to the upload-start endpoint with a bearer
 * Authorization header and a form-encoded body holding the version, the content type and an
 * optional variant. The reply is parsed by UploadContentStartResult into an
 * UploadContentStartResponse that carries the upload id.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.TLHttpRequestType;
import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LogFilter;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLRequestCompletion;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;

/**
 * The object is to be used to start a separated (multistage) content upload using the API.
 */
public class UploadContentStartRequest extends ResponseApiRequest {

    private String contentType;
    private String contentVariant;


    public UploadContentStartRequest(ProtocolContext context, TLApiTarget target) {
        super(context, TLApi.UPLOAD_CONTENT_START, target);
    }

    @Override
    protected void parseResponse() {
        requestType = TLHttpRequestType.POST;
        UrlBuilder urlBuilder = newUrlBuilder();
        // No parameters go into the URL here: the version travels in the body, and no client id is
        // sent.
        url = urlBuilder.build();
        addAuthorization();
        // LinkedHashMap keeps insertion order, so the body lists v first, then contentType, then
        // contentVariant.
        LinkedHashMap params = new LinkedHashMap();
        addVersion(params);
        // contentType is put even when unset; only contentVariant is dropped when it is empty.
        params.put("contentType", contentType);
        if (!CommonUtils.isEmpty(contentVariant)) {
            params.put("contentVariant", contentVariant);
        }
        postData = UrlBuilder.toQueryBytes(params);
        contentLength = postData.length;
        postMimeType = "application/x-www-form-urlencoded";
    }

    @Override
    protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {
        return execute(new UploadContentStartCallback(this));
    }

    /**
     * Specifies the type of content we wish to upload.
     *
     * @param contentType The upload content type.
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Specifies the variant of content we wish to upload.
     *
     * @param contentVariant The upload content variant.
     */
    public void setContentVariant(String contentVariant) {
        this.contentVariant = contentVariant;
    }

    public static class UploadContentStartResponse implements LogFilter {

        public String id;

        @Override
        public String toString() {
            return "{id:[" + id + "]}";
        }

        @Override
        public boolean accepts(Logger logger) {
            // Valid only with a non-empty id; UploadContentStartResult stores an empty string when
            // "id" is absent, so such a reply is rejected here.
            boolean valid = false;
            if (CommonUtils.isEmpty(id)) {
                if (null != logger) {
                    logger.debug("TLApiRequestUploadContentStart::Response::isValid: no upload ID");
                }
            } else {
                valid = true;
            }
            return valid;
        }

    }


}
