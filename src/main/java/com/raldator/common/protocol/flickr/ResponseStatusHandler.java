/*
 * Root binder node for every ApiCall: it reads stat from the top-level object. Any value other
 * than ok, including a missing one, records a FlickrApiError on the owning request and returns
 * true; the error's code and message are empty when absent. Otherwise the object goes to the
 * call's parser, if one is set.
 */
package com.raldator.common.protocol.flickr;

import com.raldator.common.root.JsonBinder;

class ResponseStatusHandler extends JsonBinder.Node {

    final FlickrApiRequestBase.ApiCall request;

    ResponseStatusHandler(final FlickrApiRequestBase.ApiCall call) {
        request = call;
    }

    @Override
    public boolean isSatisfied() {
        boolean result = false;

        if (!"ok".equals(getObject().getString("stat", null))) {
            final FlickrApiError error = new FlickrApiError();
            error.code = getObject().getString("code", "");
            error.description = getObject().getString("message", "");
            request.request.error = error;
            result = true;
        } else if (request.parser != null) {
            request.parser.accept(getObject());
        }

        return result;
    }

    @Override
    public boolean isLeaf() {
        return false;
    }
}
