/*
 * Attaches the license parse path to an ApiCall: a licenses object, then its license array, then a
 * LicenseResponseHandler for each array element that fills the owning request's list. The last
 * child is added with a null key, since array elements carry no name.
 */
package com.raldator.common.protocol.flickr;

class LicensesRequestBuilder implements FlickrApiRequestBase.RequestCallback {

    final TLFlickrApiRequestPhotosLicensesGet request;

    LicensesRequestBuilder(final TLFlickrApiRequestPhotosLicensesGet owner) {
        request = owner;
    }

    @Override
    public void apply(final FlickrApiRequestBase.ApiCall call) {
        call.getRoot()
            .addObjectChild("licenses", FlickrApiRequestBase.ApiCall.createRootNode())
                .addArrayChild("license", FlickrApiRequestBase.ApiCall.createRootNode())
                    .addObjectChild(null, new LicenseResponseHandler(this, request.config));
    }

}
