/*
 * Execution step for the channel-add request: it stores the request and installs a SkipParser,
 * built around this step, as the results handler.
 */
package com.raldator.common.protocol;

class AddObjectToChannelCallback implements ApiRequest.ExecutionStep {

	final TLApiRequestAddObjectToChannel	channel;
	
	
	AddObjectToChannelCallback (TLApiRequestAddObjectToChannel channel) {
		this.channel = channel;
	}
	
	
	@Override
	public void execute(ApiRequest.ApiRequestExecution execution) {
		execution.setResults(new SkipParser (this));
	}
}
