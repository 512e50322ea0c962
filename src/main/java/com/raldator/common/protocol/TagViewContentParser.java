/*
 * Fills in the TLTagView that the header parser created, using the "content" object. It sets the
 * size, the https-converted content, external and thumbnail URIs, and a display type. The type is
 * reset to IFRAME and replaced only for a "rich" theme with an IMAGE or VIDEO variant. It relies
 * on owner.request.response already being a TLTagView, since every write casts to it.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder;

/**
 * Parse a tag view response.
 */
class TagViewContentParser extends JsonBinder.Node {
    
    //
    // Members
    //
    
    final TagViewResponseHandler owner;
    
    //
    // Construction
    //
    
    TagViewContentParser(TagViewResponseHandler owner) {
        this.owner = owner;
    }
    
    //
    // Node
    //

    @Override
    public boolean isSatisfied() {
        ((TLTagView) owner.request.response).mWidth = getObject().getInt("iWidth");
        ((TLTagView) owner.request.response).mHeight = getObject().getInt("iHeight");
        ((TLTagView) owner.request.response).mUriContent = TLApiRequestGetTagView.toHttps(getObject().getString("contentUrl"));
        ((TLTagView) owner.request.response).mUriContentExternal = TLApiRequestGetTagView.toHttps(getObject().getString("thingUrl"));
        ((TLTagView) owner.request.response).mUriThumbnail = TLApiRequestGetTagView.toHttps(getObject().getString("icon"));
        ((TLTagView) owner.request.response).mType = TLTagView.Type.IFRAME; // Default
        // Any other theme keeps IFRAME; the type the header parser read from "type" is overwritten
        // either way.
        if ("rich".equals(getObject().getString("theme"))) {
            TLApiRequestGetTagView.Variant variantCode = TLApiRequestGetTagView.Variant.fromCode(getObject().getString("variant"));
            // If fromCode gives null, the type stays IFRAME.
            if (variantCode != null) {
                switch (variantCode) {
                    
                    case IMAGE:
                        ((TLTagView) owner.request.response).mType = TLTagView.Type.IMAGE;
                        break;
                        
                    case VIDEO:
                        ((TLTagView) owner.request.response).mType = TLTagView.Type.VIDEO;
                        break;

                    // Variants other than IMAGE and VIDEO keep IFRAME.
                    default:
                        break;
                }
            }
        }
        return false;
    }
}
