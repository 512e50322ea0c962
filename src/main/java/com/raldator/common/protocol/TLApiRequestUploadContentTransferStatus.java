/*
 * Asks the server for the state of an upload named by contentId and reports it as a Result. A 410
 * reply is turned into a Result in the FAILED state and counted as SUCCESS; all other replies go
 * to StatusRequestCallback through execute and its completion is returned. Status.fromCode maps
 * the server's state strings onto the enum, and Result.accepts rejects a negative byte count.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LogFilter;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLRequestCompletion;

import java.io.UnsupportedEncodingException;

public class TLApiRequestUploadContentTransferStatus extends TLApiContentTransferRequest {

    public TLApiRequestUploadContentTransferStatus(ProtocolContext context,
                                                   TLApiTarget apiTarget) {
        super(context, apiTarget, "Status");
    }

    @Override
    protected void parseResponse() {

        // No requestType is assigned here, so the request uses whatever method the base class
        // holds.
        UrlBuilder builder = urlBuilder(contentId);
        addVersion(builder.params);
        addClientCredentials(builder.params, false);
        addAuthorization();
        url = builder.build();
    }

    @Override
    protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {

        TLRequestCompletion completion;

        // 410 is HTTP Gone; it is reported as a finished check with status FAILED, and the
        // Result's uri stays null and totalBytes stays 0.
        if (statusCode == 410) {
            Result result = new Result();
            result.status = Status.FAILED;
            response = result;
            completion = TLRequestCompletion.SUCCESS;

        } else {
            completion = execute(new StatusRequestCallback(this));
        }

        return completion;
    }

    public enum Status {

        UPLOADING("incomplete"),    // uploading
        PROCESSING("processing"),   // processing
        SUCCEEDED("complete"),
        FAILED("failed");

        /**
         * Returns null for a null or empty code and for any code not in the table; e.g. complete
         * gives SUCCEEDED, incomplete gives UPLOADING, done gives null.
         */
        public static Status fromCode(String code) {
            Status status = null;

            if (CommonUtils.isEmpty(code)) { /* nop */ }
            else {
                for (Status tmp : Status.values()) {
                    if (tmp.mCode.equals(code)) {
                        status = tmp;
                        break;
                    }
                }
            }

            return status;
        }

        public final String mCode;

        private Status(String code) {
            mCode = code;
        }
    }

    public static class Result implements LogFilter {
        public String uri;
        public Status status;
        public long totalBytes;

        @Override
        public boolean accepts(Logger logger) {
            boolean state = true;

            // Only a negative count fails; zero is accepted, so the Result built for a 410, whose
            // totalBytes stays 0, passes.
            if (totalBytes < 0) {
                if (logger != null) {
                    logger.debug("TLApiRequestUploadContentTransferStatus::Response::isValid: invalid uploaded byte count: " + this);
                }
                state = false;
            }

            return state;
        }

        @Override
        public String toString() {
            return "{status:" + status + ", total:[" + totalBytes + "], uri[" + uri + "]}";
        }
    }
}
