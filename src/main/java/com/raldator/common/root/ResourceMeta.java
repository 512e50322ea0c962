/*
 * Mutable metadata for one resource: a URI, an etag and three times in epoch milliseconds, which
 * toString prints through LogFormat.formatTime so zero shows as 0. isValid needs a non-null meta
 * with a non-empty URI.
 */
package com.raldator.common.root;

public class ResourceMeta {
	public String uri;

	public long timestamp;
	public long expiresAt;
	public long updatedAt;
	public String etag;

	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("{uri[");
		builder.append(uri);
		builder.append("], t:");
		builder.append(LogFormat.formatTime(timestamp));
		builder.append(", e:");
		builder.append(LogFormat.formatTime(expiresAt));
		builder.append(", u:");
		builder.append(LogFormat.formatTime(updatedAt));
		builder.append(", etag[");
		builder.append(etag);
		builder.append("]}");
		return builder.toString();
	}

	public boolean hasUri() {
		return !CommonUtils.isEmpty(uri);
	}

	public static boolean isValid(ResourceMeta meta) {
		return meta != null && meta.hasUri();
	}

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	public ResourceMeta() {
	}

	/**
	 * Copies each field; a null source leaves the defaults of null strings and zero times.
	 */
	public ResourceMeta(ResourceMeta meta) {
		if (meta != null) {
			uri = meta.uri;
			timestamp = meta.timestamp;
			expiresAt = meta.expiresAt;
			updatedAt = meta.updatedAt;
			etag = meta.etag;
		}
	}
}
