/*
 * User roles with their server codes; fromCode turns a code back into a role. GENERIC has a null
 * code, so fromCode never returns it.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;

public enum TLUserRole {

	GENERIC (null),
	PREMIUM ("premium"),
	CORPORATE ("corporate"),
	STUDENT ("student"),
	TEACHER ("teacher");

	public static final long serialVersionUID = 1;

	public final String mCode;


	private TLUserRole (String code) {
		this.mCode = code;
	}


	/* -------------------------------------------------------- */
	/*
	 * public
	 */

	public static TLUserRole fromCode (String code) {
		TLUserRole res = null;

		do {
			// Null, empty or unknown codes give null, and matching is exact and case-sensitive.
			if (CommonUtils.isEmpty (code)) {break;}
			for (TLUserRole val : values ()) {
				if (code.equals (val.mCode)) {
					res = val;
					break;
				}
			}
		} while (false);

		return res;
	}
}
