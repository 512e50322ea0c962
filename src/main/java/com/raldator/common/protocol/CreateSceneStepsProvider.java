/*
 * Execution step for CreateSceneRequest: it sets a CreatedSceneParser as the results node and
 * passes it this step, so the parsed scene can reach the request's response.
 */
package com.raldator.common.protocol;

import com.raldator.common.protocol.ApiRequest.ApiRequestExecution;
import com.raldator.common.protocol.ApiRequest.ExecutionStep;

/**
 * Parser of response for {@link CreateSceneRequest}
 */
class CreateSceneStepsProvider implements ExecutionStep
{
	final CreateSceneRequest request;
	
	CreateSceneStepsProvider(final CreateSceneRequest request)
	{
		this.request = request;
	}

	@Override
	public void execute(final ApiRequestExecution execution)
	{
		execution.setResults(new CreatedSceneParser(this, this.request.protocolContext, this.request.target));
	}
}
