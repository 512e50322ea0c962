package com.raldator.android.data.impl;

import com.raldator.common.protocol.AppFeatures;
import com.raldator.common.protocol.GetFeaturesRequest;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;
import com.raldator.android.common.protocol.TLAAccount;

/**
 * Task which retrieves the app features for a brief.
 */
class BriefRequestTask extends AbstractRequestTask
{
	/**
	 * Builds a task to retrieve the app features.
	 *
	 * @param callback The callback on which to deliver the result.
	 * @param brief    The brief to request the features for.
	 */
	public BriefRequestTask(DataProviderImpl callback, TLObjectBrief brief)
	{
		// The null third argument selects the constructor variant taking a sender, with no sender
		// supplied.
		super(callback, brief, null);
	}

	/**
	 * Only results flagged as cache deliveries reach the callback. Non-cache completions are
	 * dropped here.
	 */
	@Override
	protected void onCompleted(DataProviderImpl cb,
			Sender sender,
			TLRequestCompletion result,
			boolean isCache)
	{
		// The target is cast to AppFeatures, so it must hold that type whenever a cached result
		// arrives.
		if (cb != null && isCache) {
			cb.onGettingAppFeaturesCompleted(result,
					(AppFeatures) target,
					brief);
		}
	}

	@Override
	protected void buildRequest(TLAAccount accountInfo)
	{
		// The request is built for the account brief's target, not for the brief passed to the
		// constructor.
		final GetFeaturesRequest request = new GetFeaturesRequest(
				super.application.getConnector().api, accountInfo.brief.mTarget);

		startRequest(request, accountInfo);
	}
}
