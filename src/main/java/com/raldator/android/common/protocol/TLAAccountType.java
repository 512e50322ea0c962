/*
 * Account providers, each with a wire code. fromCode scans the values linearly and returns null
 * for an unknown or null code.
 */
package com.raldator.android.common.protocol;

public enum TLAAccountType {
    NATIVE("native"), FB("fb"), TWITTER("twitter"), GOOGLE("google");

    public final String mCode;

    private TLAAccountType(String code) {
        mCode = code;
    }

    public static TLAAccountType fromCode(String code) {
        TLAAccountType result = null;
        for (TLAAccountType v : values()) {
            if (v.mCode.equals(code)) {
                result = v;
                break;
            }
        }
        return result;
    }

}
