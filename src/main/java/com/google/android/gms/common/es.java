package com.google.android.gms.common;

final class es extends g.bc {
	es(final byte[] bytes) {
		super(bytes);
	}
	
	@Override
	protected byte[] b() {
		return g.a.a("");
	}
}
