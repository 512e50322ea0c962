/*
 * Maps the avatar size codes used on the wire to enum values, with null for anything it does not
 * know.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;

public enum TLAvatarSize {
    SMALL("small"),
    MEDIUM("medium");

    public static final long serialVersionUID = 1L;

    public static TLAvatarSize fromCode(String code) {
        TLAvatarSize result = null;

        // Null and empty codes skip the loop and give null; an unknown code also falls through to
        // null.
        if (!CommonUtils.isEmpty(code)) {
            for (TLAvatarSize size : values()) {
                // Calling equals on code is fine here because the empty check above has ruled out
                // null.
                if (code.equals(size.mCode)) {
                    result = size;
                    break;
                }
            }
        }

        return result;
    }

    public final String mCode;

    TLAvatarSize(String code) {
        mCode = code;
    }
}
