/*
 * Lists a user's role in a group and maps server codes, including an older alias for members, back
 * to a role.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;

public enum TLGroupRole {

    MEMBER("member", "user"),
    MASTER("master", null),
    OWNER("owner", null);

    public static final long serialVersionUID = 2L;

    public static TLGroupRole fromCode(String code) {
        TLGroupRole result = null;

        // Null and empty codes skip the loop and give null, as does a code that matches nothing.
        if (!CommonUtils.isEmpty(code)) {
            for (TLGroupRole role : TLGroupRole.values()) {
                if (code.equals(role.mCode)) {
                    result = role;
                    break;
                }
                // Tried after the main code; only MEMBER has an alias, so user maps to MEMBER and
                // the null aliases of MASTER and OWNER are skipped.
                if ((role.mCodeAlias != null) && code.equals(role.mCodeAlias)) {
                    result = role;
                    break;
                }
            }
        }

        return result;
    }

    public final String mCode;
    public final String mCodeAlias;

    TLGroupRole(String code, String codeAlias) {
        mCode = code;
        mCodeAlias = codeAlias;
    }
}
