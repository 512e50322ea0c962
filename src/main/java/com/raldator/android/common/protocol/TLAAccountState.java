/*
 * Account states, each paired with a wire code. fromCode scans the values in order and returns
 * null for an unknown or null code.
 */
package com.raldator.android.common.protocol;

public enum TLAAccountState {
    LOGGED_IN("logged_in"), TOKEN_EXPIRED("token_expired"), TOKEN_INVALID("token_invalid"), LOGGED_OUT("logged_out");

    public final String mCode;

    private TLAAccountState(String code) {
        mCode = code;
    }

    public static TLAAccountState fromCode(String code) {
        TLAAccountState result = null;
        for(TLAAccountState v: values()) {
            if(v.mCode.equals(code)) {
                result = v;
                break;
            }
        }
        return result;
    }

}
