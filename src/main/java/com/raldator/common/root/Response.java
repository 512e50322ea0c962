/*
 * Pairs resource metadata with a typed payload. The static helpers take a possibly null response
 * and answer false or null for it; isPresent needs meta, isValid also a non-empty URI, and
 * isComplete both meta and payload.
 */
package com.raldator.common.root;

public class Response<T> {

	public ResourceMeta meta;
	public T payload;

	/**
	 * Gives null when the payload is null or not a U; otherwise a new response sharing the same
	 * meta object.
	 */
	public <U> Response<U> castTo(Class<U> clazz) {
		U newSg = null;
		try {
			newSg = clazz.cast(payload);
		} catch (ClassCastException localClassCastException) {
		}
		return newSg != null ? new Response<U>(meta, newSg) : null;
	}

	public static <U> Response<U> castTo(Class<U> clazz, Response<?> msg) {
		return msg != null ? msg.castTo(clazz) : null;
	}

	public String toString() {
		return "{oob:" + meta + ", payload:" + payload + "}";
	}

	public boolean hasMeta() {
		return meta != null;
	}

	public static boolean isPresent(Response msg) {
		return msg != null && msg.hasMeta();
	}

	public boolean hasValidMeta() {
		return hasMeta() && meta.hasUri();
	}

	public static boolean isValid(Response msg) {
		return msg != null && msg.hasValidMeta();
	}

	public boolean isComplete() {
		return meta != null && payload != null;
	}

	public static boolean isComplete(Response msg) {
		return msg != null && msg.isComplete();
	}

	public static Object payloadOf(Response msg) {
		return msg != null ? msg.payload : null;
	}

	/**
	 * Compares payloads by reference, so two null responses count as the same.
	 */
	public static boolean samePayload(Response msg1, Response msg2) {
		return payloadOf(msg1) == payloadOf(msg2);
	}

	public static ResourceMeta metaOf(Response msg) {
		return msg != null ? msg.meta : null;
	}

	public Response() {
	}

	public Response(ResourceMeta o, T sg) {
		meta = o;
		payload = sg;
	}

}
