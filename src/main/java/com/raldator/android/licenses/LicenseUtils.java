/*
 * Catalogs the licenses the app can recognize. Each KnownItems constant pairs a canonical URI, an
 * Origin group, a regular-expression string for matching incoming license URIs, and two string
 * resources: an icon-style label and a short description. Nothing here does any matching, so
 * callers must compile mUriPattern themselves.
 */
package com.raldator.android.licenses;

import com.raldator.android.R;

public class LicenseUtils {

    /**
     * Groups licenses by source; several KnownItems constants share CREATIVE_COMMONS.
     */
    public enum Origin {
        COPYRIGHT,
        CREATIVE_COMMONS,
        FLICKR,
    }

    public enum KnownItems {
        /**
         * Has neither a URI nor a pattern, so code that reads mUri or mUriPattern must handle null
         * for this constant.
         */
        COPYRIGHT(null, Origin.COPYRIGHT, null, R.string.licenses_copyright_icons, R.string.licenses_copyright_brief),
        CREATIVE_COMMONS_BY("https://creativecommons.org/licenses/by/4.0/", Origin.CREATIVE_COMMONS, "https?://creativecommons\\.org/licenses/by/.*", R.string.licenses_cc_by_icons, R.string.licenses_cc_by_brief),
        CREATIVE_COMMONS_BY_SA("https://creativecommons.org/licenses/by-sa/4.0/", Origin.CREATIVE_COMMONS, "https?://creativecommons\\.org/licenses/by-sa/.*", R.string.licenses_cc_by_sa_icons, R.string.licenses_cc_by_sa_brief),
        CREATIVE_COMMONS_BY_ND("https://creativecommons.org/licenses/by-nd/4.0/", Origin.CREATIVE_COMMONS, "https?://creativecommons\\.org/licenses/by-nd/.*", R.string.licenses_cc_by_nd_icons, R.string.licenses_cc_by_nd_brief),
        CREATIVE_COMMONS_BY_NC("https://creativecommons.org/licenses/by-nc/4.0/", Origin.CREATIVE_COMMONS, "https?://creativecommons\\.org/licenses/by-nc/.*", R.string.licenses_cc_by_nc_icons, R.string.licenses_cc_by_nc_brief),
        CREATIVE_COMMONS_BY_NC_SA("https://creativecommons.org/licenses/by-nc-sa/4.0/", Origin.CREATIVE_COMMONS, "https?://creativecommons\\.org/licenses/by-nc-sa/.*", R.string.licenses_cc_by_nc_sa_icons, R.string.licenses_cc_by_nc_sa_brief),
        CREATIVE_COMMONS_BY_NC_ND("https://creativecommons.org/licenses/by-nc-nd/4.0/", Origin.CREATIVE_COMMONS, "https?://creativecommons\\.org/licenses/by-nc-nd/.*", R.string.licenses_cc_by_nc_nd_icons, R.string.licenses_cc_by_nc_nd_brief),
        CREATIVE_COMMONS_PUBLIC_DOMAIN_ZERO("https://creativecommons.org/publicdomain/zero/1.0/", Origin.CREATIVE_COMMONS, "https?://creativecommons\\.org/licenses/publicdomain/zero/.*", R.string.licenses_cc_pd_zero_icons, R.string.licenses_cc_pd_zero_brief),
        CREATIVE_COMMONS_PUBLIC_DOMAIN_MARK("https://creativecommons.org/publicdomain/mark/1.0/", Origin.CREATIVE_COMMONS, "https?://creativecommons\\.org/licenses/publicdomain/mark/.*", R.string.licenses_cc_pd_mark_icons, R.string.licenses_cc_pd_mark_brief),
        /**
         * Unlike the other patterns, this one accepts only https and has no trailing wildcard.
         */
        FLICKR_COMMONS("https://www.flickr.com/commons/usage/", Origin.FLICKR, "https://www\\.flickr\\.com/commons/usage/", R.string.licenses_cc_pd_mark_icons, R.string.licenses_cc_pd_mark_brief);

        public final String mUri;
        public final Origin mOrigin;
        /**
         * Regex source kept as a plain string; the escaped dots match literal dots.
         */
        public final String mUriPattern;
        public final int mTextIconRes;
        public final int mTextBriefRes;

        KnownItems(String uri, Origin origin, String uriPattern, int textIconRes, int textBriefRes) {
            mUri = uri;
            mOrigin = origin;
            mUriPattern = uriPattern;
            mTextIconRes = textIconRes;
            mTextBriefRes = textBriefRes;
        }
    }

}
