/*
 * Takes a request's completion, lets the owning token-access property read the account from the
 * response, and records a completion for it. It then signals the host and rechecks the owner.
 */
package com.raldator.android.data.impl.sync;

import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class SyncTaskCallback implements Sender {
    final SyncPropertyTokenAccess owner;

    SyncTaskCallback(SyncPropertyTokenAccess owner) {
        this.owner = owner;
    }

    @Override
    public void send(TLRequestCompletion completion, Response response) {
        // A null completion is ignored and leaves the owner's request in place.
        if (completion == null)
            return;

        owner.request = null;
        owner.readAccount(response);
        // An account read gives SUCCESS. With no account, a failure becomes ERROR_INTERNAL and a
        // SUCCESS stays SUCCESS. The host still receives the original completion.
        owner.completion = owner.account != null
                ? TLRequestCompletion.SUCCESS
                : completion != TLRequestCompletion.SUCCESS
                ? TLRequestCompletion.ERROR_INTERNAL
                : completion;
        owner.owner.host.request(completion);

        owner.recheck();
    }
}
