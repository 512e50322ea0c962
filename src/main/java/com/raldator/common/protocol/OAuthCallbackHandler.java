/*
 * Works on an ApiRequest.ApiRequestExecution. isSatisfied passes the raw object to the
 * resultHandler when one is set, and isLeaf looks for the execution's resultsKey. An error reply
 * fills the request's errorDetails, which checkResponse reports as ERROR_API.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder;

/**
 * Reads the response object; when the expected key is missing, stores the reported error or runs the next step.
 */
 class OAuthCallbackHandler extends JsonBinder.Node {

    final ApiRequest.ApiRequestExecution context;

    OAuthCallbackHandler(ApiRequest.ApiRequestExecution context_) {
        this.context = context_;
    }

    @Override
    public boolean isSatisfied() {
        if(context.resultHandler != null) context.resultHandler.handle(getObject());
        return false;
    }
    @Override
    public boolean isLeaf() {
        // Acts only when resultsKey is absent. An "error" value takes precedence over binding
        // results, and a missing description becomes "".
        if(!getObject().keys().contains(context.resultsKey)) {
            String error = getObject().getString("error",null);
            if(error != null) {
                ErrorDetails details = new ErrorDetails();
                details.code = error;
                details.description = getObject().getString("error_description","");
                context.request.errorDetails = details;
            } else {
                if(context.results != null) context.bindNode(getObject(), context.results);
            }
        }
        return false;
    }

}
