/*
 * Uploads one byte range of a content transfer as an HTTP PUT and turns the reply into an
 * UploadChunkResponse. setChunk must be called before parseResponse. parseResponse builds the URL
 * from contentId, adds the version, client credentials and authorization, and sets a Content-Range
 * header with the chunk bytes as the body. processResponse treats status 201 with a URI, or 202,
 * as success, and sends any other status through the shared JSON path via ChunkRequestCallback.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.TLHttpClient;
import com.raldator.common.http.TLHttpRequestType;
import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LogFilter;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLRequestCompletion;

import java.io.UnsupportedEncodingException;

public class ApiRequestUploadChunk extends TLApiContentTransferRequest {


    //  parameters

    private byte[] chunkData;
    private long chunkLength;
    private long chunkStart;
    private long totalLength;



    public ApiRequestUploadChunk(ProtocolContext context_, TLApiTarget target_) {
        super(context_, target_, "Chunk");
    }

    /**
     * Keeps the caller's array by reference and sends length_ bytes starting at start_ of a
     * total_-byte upload, for example 1000 bytes at offset 2000 of 5000.
     */
    public void setChunk(byte[] data_, long length_, long start_, long total_) {
        chunkData = data_;
        chunkLength = length_;
        chunkStart = start_;
        totalLength = total_;
    }

    @Override
    protected void parseResponse() {
        requestType = TLHttpRequestType.PUT;
        UrlBuilder read = urlBuilder(contentId); 
		addVersion(read.params);
        addClientCredentials(read.params, false);

        // headers
        addAuthorization();
    
        url = read.build();
        headers.put("Content-Range",TLHttpClient.formatContentRange("bytes", chunkStart, chunkLength,totalLength));

        postData = chunkData;
        // The declared length comes from chunkLength, not from the size of the chunkData array.
        contentLength = (int) chunkLength;



    }

    @Override
    protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {
        // A 201 must carry a value in contentEncoding, which becomes the response URI; an empty
        // value is an API error.
        if(statusCode == 201) {
            if(CommonUtils.isEmpty(contentEncoding)) {
                context.debug("TLHttpRequest::TLApiRequestUploadContentTransferChunk: [" + name + "] - no location");
                return TLRequestCompletion.ERROR_API;
            }
            response = new UploadChunkResponse();
            ((UploadChunkResponse)response).uri = contentEncoding;
            return TLRequestCompletion.SUCCESS;
        }
        // A 202 has no URI, but accepts() still passes because accepted is true.
        if(statusCode == 202) {
            response = new UploadChunkResponse();
            ((UploadChunkResponse)response).accepted = true;
            return TLRequestCompletion.SUCCESS;
        }

        // Any other status is parsed as a JSON body through ChunkRequestCallback and graded by
        // checkResponse.
        return execute(new ChunkRequestCallback(this));

    }


    public static class UploadChunkResponse implements LogFilter {
        public boolean accepted;
        public String uri;

        @Override
        public String toString() {
            return "{acc:" + accepted + ",uri:[" + uri + "]}";
        }

        /**
         * Fails only when the chunk is neither accepted nor given a non-empty URI.
         */
        @Override
        public boolean accepts(Logger logger_) {
            if(!accepted && CommonUtils.isEmpty(uri)) {
                if(logger_ != null) logger_.debug("TLApiRequestUploadContentTransferChunk::Response::isValid: no URI");
                return false;
            }
            return true;
        }
    }
}
