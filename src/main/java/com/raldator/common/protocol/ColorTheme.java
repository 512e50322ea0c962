/*
 * Result node registered by InviteCodeGetInfoCallback: it reads the boolean "valid" and sets the
 * request's response to VALID or INVALID, returning true either way so neither outcome fails the
 * parse.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder;

class ColorTheme extends JsonBinder.Node {

    final InviteCodeGetInfoCallback callback;

    ColorTheme(InviteCodeGetInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean isSatisfied() {
        boolean valid = getObject().getBoolean("valid");

        if (valid) {
            callback.request.response = TLApiRequestInviteCodeGetInfo.Response.VALID;
        } else {
            callback.request.response = TLApiRequestInviteCodeGetInfo.Response.INVALID;
        }
        return true;
    }
}
