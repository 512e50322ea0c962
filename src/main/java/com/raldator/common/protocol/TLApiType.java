/*
 * Holds a production and a sandbox base URL for each kind of endpoint, kept in an array indexed by
 * TLApiTarget ordinal so getUrl picks the right one without a switch.
 */
package com.raldator.common.protocol;

public enum TLApiType {

    REST("https://api.service.example/", "http://sandbox-api.service.example:8080/app/"),
    WWW("https://www.service.example/", "http://sandbox.service.example:8080/app/"),
    CDN("https://cdn.service.example/", "http://sandbox-cdn.service.example/app/");

    /**
     * Sized by TLApiTarget.COUNT; a target with no constructor slot filled would make getUrl
     * return null, and a null target throws.
     */
    private final String[] mUrl = new String[TLApiTarget.COUNT];

    TLApiType(String urlProduction, String urlSandbox) {
        mUrl[TLApiTarget.PRODUCT.ordinal()] = urlProduction;
        mUrl[TLApiTarget.SANDBOX.ordinal()] = urlSandbox;
    }

    public String getUrl(TLApiTarget target) {
        return mUrl[target.ordinal()];
    }
}
