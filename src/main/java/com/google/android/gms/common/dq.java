/*
 * Final g.bc subclass that passes its bytes to the superclass and overrides b().
 */
package com.google.android.gms.common;

final class dq extends g.bc {
    dq(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] b() {
        return g.a.a("");
    }
}
