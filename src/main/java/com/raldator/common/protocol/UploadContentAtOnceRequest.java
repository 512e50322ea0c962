/*
 * Single-step content upload: a PUT to the content-transfer endpoint with the content id in the
 * URL, whose body is streamed from the file given to setFile. A 201 status succeeds only when
 * contentEncoding is non-empty, and that value becomes the uri of an UploadContentAtOnceResponse.
 * Any other status is parsed as JSON through UploadContentAtOnceCallback, whose result node sets
 * no response.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.TLHttpRequestType;
import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LogFilter;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLRequestCompletion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * The object is to be used to upload a content file using the API.
 */
public class UploadContentAtOnceRequest extends TLApiContentTransferRequest {

    private File file;


    public UploadContentAtOnceRequest(ProtocolContext context, TLApiTarget target) {
        super(context, target, "AtOnce");
    }

    @Override
    protected void parseResponse() {
        requestType = TLHttpRequestType.PUT;
        UrlBuilder urlBuilder = urlBuilder(contentId);
        addVersion(urlBuilder.params);
        addClientCredentials(urlBuilder.params, false);
        addAuthorization();
        url = urlBuilder.build();
    }

    @Override
    protected InputStream openStream() throws FileNotFoundException {
        FileInputStream stream = new FileInputStream(file);
        // The length is read from the file at the moment the stream opens, so it matches the file
        // as it is uploaded.
        contentLength = (int) file.length();
        return stream;
    }

    @Override
    protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {
        TLRequestCompletion completion;
        // A non-201 reply goes through the JSON execution, where the root's "error" child is
        // bound; the 201 branches read no body.
        if (201 != statusCode) {
            completion = execute(new UploadContentAtOnceCallback(this));

        } else if (CommonUtils.isEmpty(contentEncoding)) {
            // A 201 with no contentEncoding value leaves nothing to report, so it becomes
            // ERROR_API.
            context.debug("TLHttpRequest::TLApiRequestUploadContentTransferAtOnce: [" + name + "] - no location");
            completion = TLRequestCompletion.ERROR_API;

        } else {
            UploadContentAtOnceResponse r = new UploadContentAtOnceResponse();
            r.uri = contentEncoding;
            response = r;
            completion = TLRequestCompletion.SUCCESS;
        }
        return completion;
    }

    /**
     * Specifies the file we wish to upload.
     *
     * @param file The upload file.
     */
    public void setFile(File file) {
        this.file = file;
    }

    public static class UploadContentAtOnceResponse implements LogFilter {

        public String uri;

        @Override
        public String toString() {
            return "{uri:[" + uri + "]}";
        }

        @Override
        public boolean accepts(Logger logger) {
            // The response is accepted only with a non-empty uri; a null logger just skips the
            // debug line.
            boolean valid = false;
            if (CommonUtils.isEmpty(uri)) {
                if (null != logger) {
                    logger.debug("TLApiRequestUploadContentTransferAtOnce::Response::isValid: no URI");
                }
            } else {
                valid = true;
            }
            return valid;
        }

    }


}
