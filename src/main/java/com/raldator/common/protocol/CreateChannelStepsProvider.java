/*
 * Execution step for TLApiRequestCreateUserChannel: when run, it sets a CreateUserChannelHandler,
 * built from the request's protocol context and target, as the results node of the execution.
 */
package com.raldator.common.protocol;

import com.raldator.common.protocol.ApiRequest.ApiRequestExecution;
import com.raldator.common.protocol.ApiRequest.ExecutionStep;

/**
 * Steps for parsing response of {@link TLApiRequestCreateUserChannel}
 */
class CreateChannelStepsProvider implements ExecutionStep
{
	final TLApiRequestCreateUserChannel	request;

	CreateChannelStepsProvider(final TLApiRequestCreateUserChannel request)
	{
		this.request = request;
	}

	@Override
	public void execute(final ApiRequestExecution execution)
	{
		execution.setResults(new CreateUserChannelHandler(this, this.request.protocolContext, this.request.target));
	}
}
