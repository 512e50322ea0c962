/*
 * Subclass of g.bc built from a byte array; b() returns g.a.a of a fixed literal.
 */
package com.google.android.gms.common;

final class db extends g.bc {
    db(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] b() {
        return g.a.a("");
    }
}
