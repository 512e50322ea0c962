package com.raldator.common.http;

import com.raldator.common.root.TLRequestCompletion;

import java.nio.charset.StandardCharsets;

/** Test access to a request's exchange, as TLHttpClient fills and reads it. */
public final class Exchange {

    public static void prepare(TLHttpRequest request) {
        // Builds the URL and headers so they can be read; ProtocolTest expects IllegalAccessError
        // from here when no token is set.
        request.parseResponse();
    }

    public static String url(TLHttpRequest request) {
        return request.url;
    }

    public static String header(TLHttpRequest request, String name) {
        return request.headers.get(name);
    }

    public static String body(TLHttpRequest request) {
        // Decodes the body that was posted as UTF-8; postData must already be set.
        return new String(request.postData, StandardCharsets.UTF_8);
    }

    /** Hands a JSON reply to the request and runs its parser. */
    public static TLRequestCompletion reply(TLHttpRequest request, int status, String json) throws Exception {
        // The status goes in before parsing; ProtocolTest shows a 404 with a known code completing
        // as SUCCESS while a 500 gives ERROR_API.
        request.statusCode = status;
        request.contentType = "application/json;charset=UTF-8";
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        // ResponseData takes a buffer and the count of bytes used in it; here the whole array is
        // used.
        request.responseData = new ResponseData(body, body.length);
        return request.processResponse();
    }
}
