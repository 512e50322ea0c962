/*
 * Execution step for every TokenRequest. It installs a TokenResponseParser as the result parser;
 * that parser stores a TokenResponse as the request's response.
 */
package com.raldator.common.protocol;

/**
 * Step handling a server response.
 */
class TokenCompletionHandler implements ApiRequest.ExecutionStep {
    
    //
    // Members
    //
    
    final TokenRequest request;
    
    //
    // Construction
    //
    
    TokenCompletionHandler(TokenRequest request) {
        this.request = request;
    }
    
    //
    // ExecutionStep
    //
    
    @Override
    public void execute(ApiRequest.ApiRequestExecution execution) {
        // The parser gets this handler as owner so it can set request.response.
        execution.setResults(new TokenResponseParser(this));
    }
}
