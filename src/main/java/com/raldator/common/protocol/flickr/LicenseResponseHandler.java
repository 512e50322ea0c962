/*
 * Appends each parsed license to the Response list of the licenses request; the cast holds because
 * processResponse sets response to that type before parsing.
 */
package com.raldator.common.protocol.flickr;

class LicenseResponseHandler extends LicenseParser {

    final LicensesRequestBuilder builder;

    LicenseResponseHandler(final LicensesRequestBuilder owner, final FlickrConfig session) {
        super(session);

        builder = owner;
    }

    @Override
    protected void handleLicense(final TLFlickrLicense value) {
        ((TLFlickrApiRequestPhotosLicensesGet.Response)builder.request.response).mList.add(value);
    }
}
