package com.google.android.gms.common;

final class ek extends g.bc {
	ek(final byte[] bytes) {
		super(bytes);
	}
	
	@Override
	protected byte[] b() {
		return g.a.a("");
	}
}
