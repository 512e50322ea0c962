/*
 * Receives the result of an asynchronous account lookup for a TaskUserSpecificBase. When the
 * account arrives, the owner builds its request. Otherwise the owner is finished with a failure
 * code that its listener receives.
 */
package com.raldator.android.data.impl;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class AccountCallback implements Sender
{
    final TaskUserSpecificBase owner;

    AccountCallback(TaskUserSpecificBase owner)
    {
        this.owner = owner;
    }

    @Override
    public void send(TLRequestCompletion completion, Response result)
    {
        if (completion != null)
        {
            // Cleared so that finish no longer runs the lookup that has just answered.
            owner.pendingTask = null;

            if (owner.extractAccount(result) == false)
            {
                TLALogger.debug("TaskUserSpecificBase["+ getClass().getName() + "]::start::onData: no account got code=" + completion);

                // A success with no account payload is reported as ERROR_INTERNAL, so the listener
                // never sees SUCCESS when no request was started.
                if (completion == TLRequestCompletion.SUCCESS)
                    completion = TLRequestCompletion.ERROR_INTERNAL;
            }
            else
            {
                owner.buildRequest(owner.account);
                completion = null;
            }
        }

        // only a failure finishes the task here
        if (completion != null)
            owner.finish(completion, true);
    }
}
