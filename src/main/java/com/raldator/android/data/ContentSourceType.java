/*
 * Lists content sources, each with a lowercase code; fromCode finds a constant by linear scan and
 * returns null for null, empty or unknown codes.
 */
package com.raldator.android.data;

import com.raldator.common.root.CommonUtils;

public enum ContentSourceType
{
	GALLERY("gallery"),
	CAMERA("camera"),
	EXTERNAL("external"),
	FLICKR("flickr"),

	;

	ContentSourceType(final String code) {
		mCode = code;
	}

	public static ContentSourceType fromCode(final String code) {
		ContentSourceType t = null;

		if (!CommonUtils.isEmpty(code)) {
			for (ContentSourceType t1: values()) {
				if (t1.mCode.equals(code)) {
					t = t1;
					break;
				}
			}
		}

		return t;
	}

	public final String mCode;

	public static final long serialVersionUID = 2L;
}
