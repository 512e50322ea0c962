/*
 * Lists the kinds of protocol object with their wire codes. fromCode matches a code
 * case-insensitively, so "Video" gives VIDEO, and returns null for an empty or unknown code.
 */
package com.raldator.common.protocol;

import static com.raldator.common.root.CommonUtils.isEmpty;

public enum TLObjectType {

	USER("user"),
	SCENE("scene"),
	TAG("tag"),
	CHANNEL("channel"),
	GROUP("group"),
	NUBBIN("nubbin"),
	VIDEO("video");

	public final static long serialVersionUID = 1;

	private TLObjectType(final String code) {
		mCode = code;
	}

	public static TLObjectType fromCode(final String code) {
		if (isEmpty(code)) {
			return null;
		}

		for (TLObjectType value : values()) {
			if (code.equalsIgnoreCase(value.mCode)) {
				return value;
			}
		}

		return null;
	}

	public final String mCode;

}
