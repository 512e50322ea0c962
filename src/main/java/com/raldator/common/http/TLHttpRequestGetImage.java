package com.raldator.common.http;

import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLRequestCompletion;

public class TLHttpRequestGetImage extends TLHttpRequest {

    /**
     * Result wrapper whose data stays null for a 404; it accepts itself at any level, and toString
     * reports only whether data is present.
     */
    public static class ImageResult implements LevelFilter {
        public ResponseData data;

        @Override
        public String toString() {
            return (data != null) ? "true" : "false";
        }

        public boolean accepts(Logger context) {
            return acceptsAtLevel(context, 0);
        }

        public boolean acceptsAtLevel(Logger context, int flags) {
            return true;
        }
    }

    protected ImageResult image;

    public TLHttpRequestGetImage(Logger context) {
        super(context, "GetImage");
    }

    @Override
    protected void parseResponse() {
        // no-op
    }

    @Override
    protected TLRequestCompletion processResponse() {
        TLRequestCompletion completion;
        if (statusCode == 404) { // HTTP_NOT_FOUND
            //create empty image on NOT FOUND
            this.image = new ImageResult();
            completion = TLRequestCompletion.SUCCESS;
        } else if (statusCode != 200) {
            context.debug("TLHttpRequestGetImage::processResponse[" + name + "] - invalid http status " + statusCode);
            completion = TLRequestCompletion.ERROR_API;
        } else if ("application/octet-stream".equalsIgnoreCase(contentType) || "application/octet-stream;charset=ISO-8859-1".equalsIgnoreCase(contentType) || this.validateContentTypeStartsWith("image/")) {
            if (responseData.length <= 0) {
                context.debug("TLHttpRequestGetImage::processResponse[" + name + "] - empty data");
                completion = TLRequestCompletion.ERROR_API;
            } else {
                this.image = new ImageResult();
                this.image.data = responseData;
                completion = TLRequestCompletion.SUCCESS;
            }
        } else {
            // Any other content type on a 200 is an error, and no image is set.
            completion = TLRequestCompletion.ERROR_API;
        }

        return completion;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public final ImageResult getImage() {
        return this.image;
    }
}
