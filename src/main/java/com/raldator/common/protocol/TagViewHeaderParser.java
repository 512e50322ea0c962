/*
 * Creates the request's TLTagView response from the header object. Its URI is the requested page
 * URL, and its type comes from "type", falling back to IFRAME when fromCode gives null.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder;

/**
 * Parse a tag view response.
 */
class TagViewHeaderParser extends JsonBinder.Node {
    
    //
    // Members
    //
    
    final TagViewResponseHandler owner;
    
    //
    // Construction
    //
    
    TagViewHeaderParser(TagViewResponseHandler owner) {
        this.owner = owner;
    }
    
    //
    // Node
    //

    @Override
    public boolean isSatisfied() {
        // Replaces any earlier response; the content parser's casts depend on this object being
        // set first.
        owner.request.response = new TLTagView();
        ((TLTagView) owner.request.response).mUri = owner.request.pageUrl;
        ((TLTagView) owner.request.response).mType = TLTagView.Type.fromCode(getObject().getString("type"));
        // An unrecognized or missing type code falls back to IFRAME.
        if (((TLTagView) owner.request.response).mType == null) {
            ((TLTagView) owner.request.response).mType = TLTagView.Type.IFRAME; // Default
        }
        return false;
    }
}
