/*
 * Hands its byte array to the g.bc constructor and overrides b to return g.a.a applied to a
 * string.
 */
package com.google.android.gms.common;

final class dj extends g.bc {
    dj(final byte[] array) {
        super(array);
    }

    @Override
    protected byte[] b() {
        return g.a.a("");
    }
}
