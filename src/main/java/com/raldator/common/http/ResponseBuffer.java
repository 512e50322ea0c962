/*
 * Collects response bytes in a buffer of at least 16384 bytes, then wraps its backing array as
 * ResponseData.
 */
package com.raldator.common.http;

import java.io.ByteArrayOutputStream;

public class ResponseBuffer extends ByteArrayOutputStream {
    public ResponseBuffer(int size) {
        super(Math.max(size, 16384));
    }

    public ResponseData toResponseData() {
        return new ResponseData(buf, count);
    }
}
