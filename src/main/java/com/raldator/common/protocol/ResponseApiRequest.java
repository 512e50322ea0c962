/*
 * Base for API requests that produce a LogFilter response object. execute checks the content type,
 * lets the step install a results node, and parses the body. checkResponse then grades the
 * outcome: errorDetails set gives ERROR_API; a missing response, or one whose accepts fails, gives
 * ERROR_PARSE; otherwise SUCCESS. Subclasses set response either directly or from their results
 * node.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.LogFilter;
import com.raldator.common.root.TLRequestCompletion;

import java.io.UnsupportedEncodingException;

public abstract class ResponseApiRequest extends ApiRequest {


    // response

    protected LogFilter response;

    // parameters

    protected int scopeMask;



    public ResponseApiRequest( ProtocolContext context_, TLApi api_, TLApiTarget target_) {
        this(context_,api_, target_, null);
    }

    public ResponseApiRequest( ProtocolContext context_, TLApi api_, TLApiTarget target_, String name_) {
        super(context_,api_, target_, name_);
    }

    public final LogFilter getResponse() { return response;}


    /**
     * Replaces any earlier scopes with the bitmask of the ones given.
     */
    public final void setScopes(TLScope... scopes) {
        scopeMask = TLScope.toBitmask(scopes);
    }

    protected final TLRequestCompletion checkResponse() {
        if(errorDetails != null) {
            context.debug("TLApiRequestWithResponseBase::checkResponse[" + name + "] - API failed: " + errorDetails);
            return TLRequestCompletion.ERROR_API;
        }
        if(response == null) {
            context.debug("TLApiRequestWithResponseBase::checkResponse[" + name + "] - no response object created");
            return TLRequestCompletion.ERROR_PARSE;
        }
        // The context also acts as the logger for the response's own validation messages.
        if(!response.accepts(context)) {
            context.debug("TLApiRequestWithResponseBase::checkResponse[" + name + "] - invalid data");
            return TLRequestCompletion.ERROR_PARSE;
        }
        return TLRequestCompletion.SUCCESS;
    }

    protected final TLRequestCompletion execute(ApiRequest.ExecutionStep step) throws UnsupportedEncodingException {

        // A reply with another content type fails before parsing, so response stays unset.
        if(!validateContentType("application/json;charset=UTF-8")) {
            return TLRequestCompletion.ERROR_API;
        }

        ApiRequest.ApiRequestExecution execution = new ApiRequest.ApiRequestExecution(this);

        step.execute(execution);

        execution.parse(responseData.asString());

        TLRequestCompletion completion = checkResponse();
        if(completion == TLRequestCompletion.SUCCESS) completion = TLRequestCompletion.SUCCESS;


        return completion;
    }

}
