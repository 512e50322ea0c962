package com.google.android.gms.common;

final class et extends g.bc {
	et(final byte[] bytes) {
		super(bytes);
	}
	
	@Override
	protected byte[] b() {
		return g.a.a("");
	}
}
