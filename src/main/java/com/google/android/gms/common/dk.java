/*
 * Passes the given bytes up to g.bc, and its b override returns whatever g.a.a yields for a string
 * argument.
 */
package com.google.android.gms.common;

final class dk extends g.bc {
    dk(final byte[] array) {
        super(array);
    }

    @Override
    protected byte[] b() {
        return g.a.a("");
    }
}
