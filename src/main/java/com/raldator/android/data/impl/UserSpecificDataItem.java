/*
 * Base for data items that need the signed-in account before they can query the network.
 * createNetworkReader first asks the data provider for the brief's account. If that lookup is
 * still running, it wraps the returned request in pendingHandle and AccountReadCallback continues
 * the read later; otherwise it loads the account at once and calls startRequest. Subclasses supply
 * createRequest, and when their request ends they call onRequestCompletedWithError. That method
 * clears pendingHandle, marks the token invalid on an API validation error and finishes the item.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.protocol.TLAAccount;
import com.raldator.android.common.protocol.TLAAccountState;
import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.ErrorDetails;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.OnceAction;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLDataItem;
import com.raldator.common.root.TLRequestCompletion;

public abstract class UserSpecificDataItem extends AbstractDataItem {
	/**
	 * Set by loadAccount from a lookup response; it is checked for null before any request is
	 * started.
	 */
	TLAAccount account;
	/**
	 * Wraps the current network action. AccountReadCallback switches its inner action from the
	 * account lookup to the real request, and the completion paths set it to null.
	 */
	OnceAction pendingHandle;

	protected final TLObjectBrief brief;

	public UserSpecificDataItem(String key, int mode, TLAApplication app,
			TLObjectBrief brief) {
		this(key, mode, app, true, brief);
	}

	public UserSpecificDataItem(String key, int mode, TLAApplication app,
			boolean useCache, TLObjectBrief brief) {
		super(key, mode, app, useCache);
		this.brief = brief;
		this.name = this.key;
	}

	@Override
	protected final Action createDefaultReader() {
		// Final and throwing, so no subclass can provide a default reader.
		throw new IllegalAccessError("Do not call this method");
	}

	@Override
	protected final Action createNetworkReader(final TLDataItem.GetOptions options) {
		Action network = null;
		// Cleared first so that a handle left over from an earlier read is not reused;
		// AccountReadCallback treats a null handle as vanished.
		pendingHandle = null;

		// step 1: get account
		LoadResult lr = application.getDataProvider().get(
				this.brief, new AccountReadCallback(this, options));

		// A non-null request means the account is still loading; the returned OnceAction stands
		// for the whole read until AccountReadCallback replaces its inner action.
		if (lr.request != null) {
			pendingHandle = new OnceAction(lr.request);
			network = pendingHandle;
		} else {
			// step 2: if the account is here start the process to create the request
			loadAccount(lr.response);
			if (account == null) {
				TLALogger.debug("DataItemUserSpecificBase::startReadingNetwork: ["
						+ name + "] no account for ["
						+ CommonUtils.describe(brief) + "]");
				TLALogger.debugSensitive("DataItemUserSpecificBase::startReadingNetwork: ["
						+ name + "] no account for [" + brief + "]");
			} else {
				network = startRequest(account.accessToken, options);
			}
		}
		// Stays null when no account was found or startRequest returned null, so no network read
		// is running.
		return network;
	}
	
	void loadAccount(Response _account) {
		account = (TLAAccount) Response.payloadOf(Response.castTo(TLAAccount.class, _account));
	}	

	/**
	 * Discards the pending handle, marks the account token invalid on an API
	 * validation error and then calls onRequestCompleted.
	 */
	protected final void onRequestCompletedWithError(TLRequestCompletion result,
			Response response, Object responseData, ErrorDetails details) {
		// The handle's action is cleared before the handle is dropped, so anything still holding
		// the OnceAction no longer sees the finished request.
		if (pendingHandle != null) {
			pendingHandle.action = null;
			pendingHandle = null;
		}

		// check for an invalid access token
		if (result != null && result == TLRequestCompletion.ERROR_API
				&& details != null && details.isValidationError()) {

			// OK. Token wrong.
			account.state = TLAAccountState.TOKEN_INVALID;
			// Reached only when the status is ERROR_API and the error details report a validation
			// error; the account is flagged locally before the connector is told.
			application.getConnector().markTokensInvalid(account);
		}

		onRequestCompleted(result, response, responseData);
	}

	protected abstract Action createRequest(String accessToken);

	/**
	 * Hook between the account and the request; by default it ignores the options and uses only
	 * the access token.
	 */
	protected Action startRequest(String accessToken, TLDataItem.GetOptions options) {
		return createRequest(accessToken);
	}
}
