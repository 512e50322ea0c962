/*
 * Names the two server environments, each with the string code it is stored and read under. COUNT
 * and the ordinals size and index per-target tables such as the URL array in TLApiType.
 */
package com.raldator.common.protocol;

public enum TLApiTarget {
    PRODUCT("product"),
    SANDBOX("sandbox");

    public static final long serialVersionUID = 1L;

    public static final int COUNT = TLApiTarget.values().length;

    public static TLApiTarget fromCode(String code) {

        TLApiTarget result = null;

        // A null or unknown code matches nothing and gives null, since mCode.equals(null) is
        // false.
        for (TLApiTarget tmp : TLApiTarget.values()) {
            if (tmp.mCode.equals(code)) {
                result = tmp;
                break;
            }
        }

        return result;
    }

    public final String mCode;

    TLApiTarget(String mCode) {
        this.mCode = mCode;
    }
}
