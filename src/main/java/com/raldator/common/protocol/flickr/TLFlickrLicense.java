/*
 * Value type for one license: id, link and title, filled by LicenseParser or built directly.
 * equals and hashCode both go through the same three fields, and matches ignores its flags.
 * Validation requires only a non-empty title. addDefaultLicenses supplies a fixed built-in list.
 */
package com.raldator.common.protocol.flickr;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.ItemMatcher;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.Logger;

import java.io.Serializable;
import java.util.List;

public class TLFlickrLicense implements ItemMatcher, LevelFilter, Serializable {

    public static final long serialVersionUID = 1L;

    public int    mId;
    public String mUri;
    public String mTitle;

    /**
     * Leaves id at 0 and both strings null until a parser sets them.
     */
    public TLFlickrLicense() {
    }

    public TLFlickrLicense(final int id, final String uri, final String title) {
        mId = id;
        mUri = uri;
        mTitle = title;
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        result.append("{id:");
        result.append(mId);
        result.append(", uri[");
        result.append(mUri);
        result.append("], title[");
        result.append(mTitle);
        result.append("]}");

        return result.toString();
    }

    @Override
    public boolean equals(final Object obj) {
        // Delegates to matches with flags 0, so equals and hashCode cover the same fields: id, uri
        // and title.
        return matches(obj, 0);
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier combination; null strings count as 0, in line with the
        // null-safe comparisons in matches.
        int result = mId;
        result = 31 * result + (mUri != null ? mUri.hashCode() : 0);
        result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
        return result;
    }

    @Override
    public boolean matches(final Object obj, final int flags) {
        // Starts true, so an identical reference passes without checks; a non-license object or
        // any differing field flips it to false.
        boolean result = true;

        if (this == obj) {
            // Do nothing
        } else if (!(obj instanceof TLFlickrLicense)) {
            result = false;
        } else {
            final TLFlickrLicense other = (TLFlickrLicense)obj;
            if (mId != other.mId) {
                result = false;
            } else if (!CommonUtils.equalsNullSafe(mUri, other.mUri)) {
                result = false;
            } else if (!CommonUtils.equalsNullSafe(mTitle, other.mTitle)) {
                result = false;
            }
        }

        return result;
    }

    @Override
    public boolean accepts(final Logger context) {
        return acceptsAtLevel(context, 0);
    }

    @Override
    public boolean acceptsAtLevel(final Logger context, final int level) {
        // level is ignored; the only rule is a non-empty title, and a failure is logged through
        // context when one is given.
        boolean result = false;
        if (CommonUtils.isEmpty(mTitle)) {
            if (context != null) {
                context.debug("TLFlickrLicense::isValidWithOptions: no title - " + this);
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Appends eleven entries in a fixed order that is not sorted by id, and does not clear the
     * list first, so calling it twice on one list adds duplicates. Id 0 is the only entry with a
     * null uri.
     */
    public static void addDefaultLicenses(final List<TLFlickrLicense> licenses) {
        licenses.add(new TLFlickrLicense(0, null, "All Rights Reserved"));
        licenses.add(new TLFlickrLicense(4, "https://creativecommons.org/licenses/by/2.0/", "Attribution License"));
        licenses.add(new TLFlickrLicense(6, "https://creativecommons.org/licenses/by-nd/2.0/", "Attribution-NoDerivs License"));
        licenses.add(new TLFlickrLicense(3, "https://creativecommons.org/licenses/by-nc-nd/2.0/", "Attribution-NonCommercial-NoDerivs License"));
        licenses.add(new TLFlickrLicense(2, "https://creativecommons.org/licenses/by-nc/2.0/", "Attribution-NonCommercial License"));
        licenses.add(new TLFlickrLicense(1, "https://creativecommons.org/licenses/by-nc-sa/2.0/", "Attribution-NonCommercial-ShareAlike License"));
        licenses.add(new TLFlickrLicense(5, "https://creativecommons.org/licenses/by-sa/2.0/", "Attribution-ShareAlike License"));
        licenses.add(new TLFlickrLicense(7, "https://www.flickr.com/commons/usage/", "No known copyright restrictions"));
        licenses.add(new TLFlickrLicense(8, "http://www.usa.gov/copyright.shtml", "United States Government Work"));
        licenses.add(new TLFlickrLicense(9, "https://creativecommons.org/publicdomain/zero/1.0/", "Public Domain Dedication (CC0)"));
        licenses.add(new TLFlickrLicense(10, "https://creativecommons.org/publicdomain/mark/1.0/", "Public Domain Mark"));
    }

}
