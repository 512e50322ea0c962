/*
 * Handles the reply to a token check for an account. An ERROR_API status logs the account out by
 * its brief. A SUCCESS reply that carries a complete account payload updates the connector's
 * stored tokens. Any other outcome is only logged.
 */
package com.raldator.android.data.impl;

import com.raldator.android.common.protocol.TLAAccount;
import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class TokenValidationCallback implements Sender {

	final DataProviderImpl owner;
	final TLAAccount account;

	TokenValidationCallback(DataProviderImpl owner, TLAAccount account) {
		this.owner = owner;
		this.account = account;
	}

	@Override
	public void send(TLRequestCompletion status, Response account) {
		TLALogger.debug("DataProviderImpl::getAccountWithValidToken::onData: code="
			+ status);

		// Any non-null status ends the refresh, so the provider's refreshTask is cleared before
		// the outcome is handled.
		if (status != null)
			owner.refreshTask = null;

		if (status == TLRequestCompletion.ERROR_API) {
			// invalid token
			owner.app.getConnector().logoutUser(this.account.brief);
		} else {
			// Inside this method the parameter named account is the Response; the stored
			// TLAAccount is reached only as this.account.
			Response acctEx = Response.castTo(TLAAccount.class, account);

			if (!Response.isComplete(acctEx))
				TLALogger.debug("DataProviderImpl::getAccountWithValidToken::onData: code="
						+ status + " no payload");
			else {
				if (status == TLRequestCompletion.SUCCESS)
					owner.app.getConnector().updateTokens((TLAAccount) acctEx.payload);
			}
		}
	}
};
