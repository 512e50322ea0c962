/*
 * Binder node that turns each license JSON object into a TLFlickrLicense. isSatisfied reads id,
 * url and name into a fresh value, and isLeaf passes that value to handleLicense and clears it, so
 * isSatisfied must run first for the same object.
 */
package com.raldator.common.protocol.flickr;

import com.raldator.common.root.JsonBinder;

public abstract class LicenseParser extends JsonBinder.Node {

    private TLFlickrLicense currentLicense;
    private final FlickrConfig session;

    public LicenseParser(final FlickrConfig session) {
        this.session = session;
    }

    @Override
    public boolean isSatisfied() {
        currentLicense = reset();
        currentLicense.mId = getObject().getInt("id");
        currentLicense.mUri = getObject().getString("url");
        currentLicense.mTitle = getObject().getString("name");
        return false;
    }

    @Override
    public boolean isLeaf() {
        final TLFlickrLicense value = currentLicense;
        currentLicense = null;
        handleLicense(value);
        return false;
    }

    protected TLFlickrLicense reset() {
        return new TLFlickrLicense();
    }

    protected abstract void handleLicense(final TLFlickrLicense value);

}
