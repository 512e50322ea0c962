// Stand-in for Google Play services' Api (play-services-base): only names an API passed to
// GoogleApiClient.Builder.addApi, which the stand-in client ignores.
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
