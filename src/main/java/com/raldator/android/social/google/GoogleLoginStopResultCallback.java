/*
 * Result callback for a Google API call that yields a Status; onResult only logs the status at
 * debug level and never reads the login reference it holds.
 */
package com.raldator.android.social.google;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.raldator.android.common.root.TLALogger;

class GoogleLoginStopResultCallback implements ResultCallback<Status> {

    final GoogleLogin login;

    GoogleLoginStopResultCallback(GoogleLogin login) {
        this.login = login;
    }

    @Override
    public void onResult(Status status) {

        TLALogger.debug("GoogleLogin::stop::onResult: st=" + status);
    }
}
