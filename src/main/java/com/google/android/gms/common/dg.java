/*
 * Subclass of g.bc that hands its byte array to the superclass and answers b() with g.a.a applied
 * to a string constant.
 */
package com.google.android.gms.common;

final class dg extends g.bc {

    dg(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] b() {
        return g.a.a("");
    }
}
