/*
 * Forwards its constructor array to g.bc and answers b with the bytes that g.a.a returns.
 */
package com.google.android.gms.common;

final class dl extends g.bc {
    dl(final byte[] array) {
        super(array);
    }

    @Override
    protected byte[] b() {
        return g.a.a("");
    }
}
