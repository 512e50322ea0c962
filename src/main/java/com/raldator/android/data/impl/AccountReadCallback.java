/*
 * Handles the reply to the account lookup that a user-specific data item starts before its real
 * network request, and decides whether to start that request or end the item with an error. When
 * the lookup cannot lead to a running request, the reason becomes a completion code, the owner's
 * pendingHandle is cleared and onRequestCompleted is called. When the request starts, its action
 * is stored in the pending handle and nothing is reported yet. The callback reads and writes the
 * owner's account and pendingHandle fields directly.
 */
package com.raldator.android.data.impl;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLDataItem;
import com.raldator.common.root.TLRequestCompletion;

class AccountReadCallback implements Sender {

	final UserSpecificDataItem owner;
	final TLDataItem.GetOptions options;

	AccountReadCallback(UserSpecificDataItem owner, TLDataItem.GetOptions options) {
		this.owner = owner;
		this.options = options;
	}

	@Override
	public void send(TLRequestCompletion result, Response resp) {
		// A null completion means nothing has been reported yet, so result stays null and the
		// final block does nothing.
		if (result == null) {
			// no completion reported, nothing to do
		} else if (owner.pendingHandle == null) {
			// The owner has dropped its handle, for example through onRequestCompletedWithError,
			// so the lookup has no pending read to continue and the item ends as an internal
			// error.
			TLALogger.debug("DataItemUserSpecificBase::startReadingNetwork::onData: ["
					+ owner.name + "] handle vanished");

			result = TLRequestCompletion.ERROR_INTERNAL;
		} else {
			// The handle stops pointing at the finished account lookup before the next action is
			// created for it.
			owner.pendingHandle.action = null;

			if (result != TLRequestCompletion.SUCCESS) {
				TLALogger.debug("DataItemUserSpecificBase::startReadingNetwork::onData: ["
						+ owner.name
						+ "] getting account for ["
						+ CommonUtils.describe(owner.brief)
						+ "] failed "
						+ result);
				TLALogger.debugSensitive("DataItemUserSpecificBase::startReadingNetwork::onData: ["
						+ owner.name + "] getting account for [" + owner.brief + "] failed " + result);
			} else {
				owner.loadAccount(resp);
				if (owner.account == null) {
					TLALogger.debug("DataItemUserSpecificBase::startReadingNetwork::onData: ["
							+ owner.name
							+ "] no account for ["
							+ CommonUtils.describe(owner.brief) + "]");
					TLALogger.debugSensitive("DataItemUserSpecificBase::startReadingNetwork::onData: ["
							+ owner.name + "] no account for [" + owner.brief + "]");

					result = TLRequestCompletion.ERROR_INTERNAL;
				} else {
					// start the actual request with the account's token
					owner.pendingHandle.action = owner.startRequest(owner.account.accessToken, options);
					
					// startRequest returned no action, so no request is running and the item has
					// to be finished here.
					if (owner.pendingHandle.action == null) {
						TLALogger.debug("DataItemUserSpecificBase::startReadingNetwork::onData: ["
								+ owner.name + "] startReadingNetwork failed");

						result = TLRequestCompletion.ERROR_INTERNAL;
					} else {
						// A null result means the started request will report its own completion,
						// so the item must not be completed here as well.
						result = null;
					}
				}
			}
		}

		if (result != null) {
			owner.pendingHandle = null;
			owner.onRequestCompleted(result, null, null);
		}
	}
}
