/*
 * Holds the code and message of a failed Flickr API response, set by ResponseStatusHandler and
 * printed in a bracketed form by toString.
 */
package com.raldator.common.protocol.flickr;

public class FlickrApiError {

    public String code;
    public String description;

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        result.append("{code:[");
        result.append(code);
        result.append("], desc:[");
        result.append(description);
        result.append("]}");

        return result.toString();
    }
}
