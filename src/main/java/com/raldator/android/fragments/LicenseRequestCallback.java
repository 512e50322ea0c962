/*
 * Forwards license load results to LicenseLoader. Only a final call with a non-null completion
 * clears the loader's pending request, records the code and passes the response to handleResponse.
 * Intermediate calls with a null completion are ignored.
 */
package com.raldator.android.fragments;

import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

/**
 * A sender data provider implementation used to load licenses
 *
 * @see com.raldator.android.fragments.LicenseLoader#handleResponse(com.raldator.common.root.Response)
 */
class LicenseRequestCallback implements Sender {

    final LicenseLoader host;

    LicenseRequestCallback(LicenseLoader host) {
        this.host = host;
    }

    @Override
    public void send(TLRequestCompletion completion, Response response) {
        if (completion != null) {
            host.pendingRequest = null;
            host.completion = completion;

            host.handleResponse(response);
        }
    }
}
