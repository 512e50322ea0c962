/*
 * Extends g.bc, passing the supplied bytes up unchanged, and supplies b() from a call to g.a.a
 * with a constant string.
 */
package com.google.android.gms.common;

final class di extends g.bc {

    di(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] b() {
        return g.a.a("");
    }
}
