/*
 * Binder node that turns each photo JSON object into a TLFlickrPhoto. It copies id, owner, server,
 * farm, secret, original format, original secret and license. isLeaf then hands the value to
 * handlePhoto and clears it, so it relies on isSatisfied having run for the same object.
 */
package com.raldator.common.protocol.flickr;

import com.raldator.common.root.JsonBinder;

public abstract class PhotoParser extends JsonBinder.Node {

    private TLFlickrPhoto currentPhoto;
    private final FlickrConfig session;

    public PhotoParser(final FlickrConfig session) {
        this.session = session;
    }

    @Override
    public boolean isSatisfied() {
        currentPhoto = reset();
        currentPhoto.mId = getObject().getString("id");
        currentPhoto.mOwnerId = getObject().getString("owner");
        currentPhoto.mServerId = getObject().getString("server");
        currentPhoto.mFarmId = getObject().getInt("farm");
        currentPhoto.mSecret = getObject().getString("secret");
        currentPhoto.mOriginalFormat = getObject().getString("originalformat");
        currentPhoto.mOriginalSecret = getObject().getString("originalsecret");
        currentPhoto.mLicenseId = getObject().getInt("license");
        return false;
    }

    @Override
    public boolean isLeaf() {
        final TLFlickrPhoto value = currentPhoto;
        currentPhoto = null;
        handlePhoto(value);
        return false;
    }

    /**
     * Called once per object, so each photo gets a new instance and a photo already handed on is
     * never overwritten.
     */
    protected TLFlickrPhoto reset() {
        return new TLFlickrPhoto();
    }

    protected abstract void handlePhoto(final TLFlickrPhoto value);

}
