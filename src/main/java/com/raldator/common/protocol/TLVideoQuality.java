/*
 * Video quality levels with their server codes. fromCode maps a code back, returns null for null,
 * empty or unknown codes, and compares case-sensitively.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;

public enum TLVideoQuality {

	LOW ("low"),
	MEDIUM ("medium"),
	HIGH ("high");

	public static final long serialVersionUID = 1;

	public final String mCode;


	private TLVideoQuality (String code) {
		this.mCode = code;
	}

	
	/* -------------------------------------------------------- */
	/*
	 * static
	 */

	public static TLVideoQuality fromCode (String code) {
		TLVideoQuality res = null;

		do {
			if (CommonUtils.isEmpty (code)) {break;}
			for (TLVideoQuality val : values ()) {
				// Every constant has a non-null code, so calling equals on it cannot throw.
				if (val.mCode.equals (code)) {
					res = val;
					break;
				}
			}
		} while (false);

		return res;
	}
}
