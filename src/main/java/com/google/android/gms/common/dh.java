/*
 * Forwards the constructor's bytes to g.bc and overrides b() to return whatever g.a.a yields for a
 * constant string argument.
 */
package com.google.android.gms.common;

final class dh extends g.bc {

    dh(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] b() {
        return g.a.a("");
    }
}
