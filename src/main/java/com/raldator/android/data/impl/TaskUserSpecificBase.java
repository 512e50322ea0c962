/*
 * Base for one-shot server tasks that need the user's account. start asks the data provider for
 * the account, then either runs buildRequest at once with a ready account or waits for
 * AccountCallback. finish detaches the provider and listener before calling onCompleted. run
 * finishes the task with a null code and no listener.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.protocol.TLAAccount;
import com.raldator.android.common.protocol.TLAAccountState;
import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.ErrorDetails;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.Action;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

abstract class TaskUserSpecificBase implements Action
{
    /**
     * Set by extractAccount, from either the immediate lookup result or the callback; it is null
     * until then.
     */
    TLAAccount account;
    /**
     * Non-null while the account lookup is outstanding; finish runs it and then clears it.
     */
    protected Action pendingTask;
    protected final TLAApplication application;
    public final TLObjectBrief brief;
    private DataProviderImpl owner;
    private Sender listener;

    // constructor
    public TaskUserSpecificBase(DataProviderImpl owner, TLObjectBrief brief, Sender results)
    {
        this.owner = owner;
        this.application = this.owner.app;
        this.brief = brief;
        this.listener = results;
    }

    @Override
    public final void run()
    {
        finish(null, false);
    }

    public final TaskUserSpecificBase start()
    {
        int code;

        if (owner == null)
        {
            code = 1;
            TLALogger.debug("TaskUserSpecificBase[" + getClass().getName() + "]::start: no owner");
        }
        else
        {
            LoadResult result = owner.get(brief, new AccountCallback(this));
            // A non-null request means the account will come later through AccountCallback; a null
            // one means result.response already holds it.
            pendingTask = result.request;

            if (pendingTask == null)
            {
                if (extractAccount(result.response) == false)
                {
                    code = 3;
                    TLALogger.debug("TaskUserSpecificBase[" + getClass().getName() + "]::start: got no account");
                }
                else
                {
                    code = 0;

                    buildRequest(this.account);
                }
            }
            else
            {
                code = 0;
            }
        }

        // Any nonzero code finishes the task with no listener, and start then returns null instead
        // of the task.
        if (code != 0)
            finish(null, false);

        return (code != 0)
                ? null
                : this;
    }

    protected final void finish(TLRequestCompletion code, boolean refresh)
    {
        DataProviderImpl finishingForWhom = this.owner;
        // The listener receives the completion only on a refreshing finish; run and a failed start
        // pass none.
        Sender completionResults = refresh
        		?  this.listener
        		: null;

        // Cleared before onCompleted, so a later finish sees no provider and no listener.
        this.owner = null;
        this.listener = null;

        if (pendingTask != null) {
            pendingTask.run();
            pendingTask = null;
        }

        onCompleted(finishingForWhom, completionResults, code, refresh);
    }

    boolean extractAccount(Response result)
    {
        boolean success = false;
        Response<TLAAccount> response = Response.castTo(TLAAccount.class, result);

        // Only a complete response sets the account; otherwise account keeps its previous value.
        if (Response.isComplete(response))
        {
            account = response.payload;
            success = true;
        }

        return success;
    }

    abstract protected void onCompleted(DataProviderImpl owner, Sender results, TLRequestCompletion completion, boolean refresh);
    abstract protected void buildRequest(TLAAccount account);

    protected final void handleAuthFailure(ErrorDetails details)
    {
        // Only a validation error marks the account token invalid and tells the connector; any
        // other details change nothing.
        if (details != null && details.isValidationError()) {
            account.state = TLAAccountState.TOKEN_INVALID;
            this.owner.app.getConnector().markTokensInvalid(account);
        }
    }

}
