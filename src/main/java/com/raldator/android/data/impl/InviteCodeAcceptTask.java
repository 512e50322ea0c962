/*
 * Accepts an invite code for the account brief's target: buildRequest makes an invite-code request
 * through the application's connector API, adds the code held by this task and starts it, while
 * onCompleted passes each completion on to deliverCompletion.
 */
package com.raldator.android.data.impl;

import com.raldator.common.protocol.TLApiRequestInviteCodeAccept;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;
import com.raldator.android.common.protocol.TLAAccount;

class InviteCodeAcceptTask extends AbstractRequestTask
{
	private final String inviteCode;

	public InviteCodeAcceptTask(DataProviderImpl cb,
			TLObjectBrief brief,
			String code,
			Sender sender)
	{
		super(cb, brief, true, sender);
		this.inviteCode = code;
	}

	@Override
	protected void onCompleted(DataProviderImpl cb,
			Sender b,
			TLRequestCompletion result,
			boolean isCache)
	{
		// Unlike BriefRequestTask, which only reports cache results, this passes on cache and
		// non-cache completions alike.
		deliverCompletion(cb, b, result, isCache);
	}

	@Override
	protected void buildRequest(final TLAAccount accountInfo)
	{
		final TLApiRequestInviteCodeAccept logIn = new TLApiRequestInviteCodeAccept(
				super.application.getConnector().api, accountInfo.brief.mTarget);
		// The code is set before startRequest, so the request already holds it when it starts.
		logIn.setInviteCode(this.inviteCode);
		startRequest(logIn, accountInfo);
	}

}
