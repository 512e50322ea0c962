/*
 * Holds response bytes as an array plus a valid length, because the array can be larger than the
 * content it carries.
 */
package com.raldator.common.http;

import java.io.UnsupportedEncodingException;

public class ResponseData {
    public final byte[] data;
    public final int length;

    public ResponseData(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    public byte[] getData() {
        byte[] ret = null;
        // The array is returned as is only when it is exactly full; otherwise the first length
        // bytes are copied into a new array.
        if (length == data.length) {
            ret = data;
        } else {
            ret = new byte[length];
            System.arraycopy(data, 0, ret, 0, length);
        }
        return ret;
    }

    public String asString() throws UnsupportedEncodingException {
        return new String(data, 0, length, "UTF-8");
    }

}
