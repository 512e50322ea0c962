/*
 * Lists object visibility levels with their wire codes. fromCode compares case-insensitively
 * against each code rather than the constant name, and returns null for an empty or unknown code.
 */
package com.raldator.common.protocol;

import static com.raldator.common.root.CommonUtils.isEmpty;

public enum TLObjectVisibility {

	PRIVATE("PRIVATE"),
	UNLISTED("UNLISTED"),
	PUBLIC("PUBLIC"),
	NEW("NEW"),
	TATAKEDOWN("TAKEDOWN");

	public final static long serialVersionUID = 1;

	private TLObjectVisibility(String code) {
		mCode = code;
	}

	public static TLObjectVisibility fromCode(final String code) {
		if (isEmpty(code)) {
			return null;
		}

		for (TLObjectVisibility value : values()) {
			if (code.equalsIgnoreCase(value.mCode)) {
				return value;
			}
		}

		return null;
	}

	public final String mCode;

}
