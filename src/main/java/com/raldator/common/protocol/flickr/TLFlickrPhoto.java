/*
 * Value type for one search-result photo, filled by PhotoParser, with equality over all eight
 * fields and validation of the fields that image links need. getUrl turns farm, server, id and a
 * secret into an image address for a chosen PhotoSize. getPageUrl prefers a short link derived
 * from the numeric id and falls back to an owner-and-id page address.
 */
package com.raldator.common.protocol.flickr;

import com.raldator.common.protocol.TLThumbnailSize;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.ItemMatcher;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.Logger;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Locale;

public class TLFlickrPhoto implements ItemMatcher, LevelFilter, Serializable {

    public static final long serialVersionUID = 3L;

    /**
     * Each size pairs a number with the suffix code that getUrl places after the secret; ORIGINAL
     * leads getUrl into its separate original-file branch.
     */
    public enum PhotoSize {
        SMALL_SQUARE(75,   "s"),
        LARGE_SQUARE(150,  "q"),
        THUMBNAIL(100,     "t"),
        SMALL_240(240,     "m"),
        SMALL_320(320,     "n"),
        MEIDUM_500(500,    "-"),
        MEIDUM_640(640,    "z"),
        MEIDUM_800(800,    "c"),
        LARGE_1024(1024,   "b"),
        LARGE_1600(1600,   "h"),
        LARGE_2048(2048,   "k"),
        ORIGINAL(0,        "o")
        ;

        public static final long serialVersionUID = 1L;

        public final int    mSize;
        public final String mCode;

        PhotoSize(final int size, final String code) {
            mSize = size;
            mCode = code;
        }

        /**
         * A null size, or any size without a case here, falls back to SMALL_SQUARE. Example:
         * THUMBNAIL_48 and THUMBNAIL_56 both give SMALL_SQUARE, and THUMBNAIL_230 gives SMALL_240.
         */
        public static PhotoSize fromThumbnailSize(final TLThumbnailSize size) {
            PhotoSize result = null;

            if (size != null) {
                switch (size) {
                    case THUMBNAIL_48:
                    case THUMBNAIL_56:
                        result = SMALL_SQUARE;
                        break;
                    case THUMBNAIL_100:
                        result = THUMBNAIL;
                        break;
                    case THUMBNAIL_230:
                        result = SMALL_240;
                        break;
                    case THUMBNAIL_320:
                        result = SMALL_320;
                        break;
                    case THUMBNAIL_640:
                        result = MEIDUM_640;
                        break;
                    case THUMBNAIL_1024:
                        result = LARGE_1024;
                        break;
                }
            }

            if (result == null) {
                result = SMALL_SQUARE;
            }

            return result;
        }

    }

    /**
     * Kept as a string; getPageUrl parses it numerically only when it builds the short link.
     */
    public String       mId;
    public String       mOwnerId;
    public String       mOriginalFormat;
    public String       mOriginalSecret;
    public String       mServerId;
    public String       mSecret;
    public int          mFarmId;
    public int          mLicenseId;

    public TLFlickrPhoto() {
        // Starts at -1 so that an unset license differs from id 0, which the default license list
        // uses.
        mLicenseId = -1;
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        result.append("{id[");
        result.append(mId);
        result.append("], owner[");
        result.append(mOwnerId);
        result.append("], server[");
        result.append(mServerId);
        result.append("], farm:");
        result.append(mFarmId);
        result.append(", secret[");
        result.append(mSecret);
        result.append("], org.fmt[");
        result.append(mOriginalFormat);
        result.append("], org.sec[");
        result.append(mOriginalSecret);
        result.append("], lic:");
        result.append(mLicenseId);
        result.append('}');

        return result.toString();
    }

    @Override
    public boolean equals(final Object obj) {
        return matches(obj, 0);
    }

    @Override
    public int hashCode() {
        // Combines the same eight fields that matches compares, with null strings contributing 0,
        // so equal photos hash alike.
        int result = mId != null ? mId.hashCode() : 0;
        result = 31 * result + (mOwnerId != null ? mOwnerId.hashCode() : 0);
        result = 31 * result + (mServerId != null ? mServerId.hashCode() : 0);
        result = 31 * result + mFarmId;
        result = 31 * result + (mSecret != null ? mSecret.hashCode() : 0);
        result = 31 * result + (mOriginalFormat != null ? mOriginalFormat.hashCode() : 0);
        result = 31 * result + (mOriginalSecret != null ? mOriginalSecret.hashCode() : 0);
        result = 31 * result + mLicenseId;
        return result;
    }

    @Override
    public boolean matches(final Object obj, final int flags) {
        // Checks stop at the first mismatch; flags play no part, and a same-reference object
        // passes at once.
        boolean result = true;

        if (this == obj) {
            // Do nothing
        } else if (!(obj instanceof TLFlickrPhoto)) {
            result = false;
        } else {
            final TLFlickrPhoto other = (TLFlickrPhoto)obj;
            if (!CommonUtils.equalsNullSafe(mId, other.mId)) {
                result = false;
            } else if (!CommonUtils.equalsNullSafe(mOwnerId, other.mOwnerId)) {
                result = false;
            } else if (!CommonUtils.equalsNullSafe(mServerId, other.mServerId)) {
                result = false;
            } else if (mFarmId != other.mFarmId) {
                result = false;
            } else if (!CommonUtils.equalsNullSafe(mSecret, other.mSecret)) {
                result = false;
            } else if (!CommonUtils.equalsNullSafe(mOriginalFormat, other.mOriginalFormat)) {
                result = false;
            } else if (!CommonUtils.equalsNullSafe(mOriginalSecret, other.mOriginalSecret)) {
                result = false;
            } else if (mLicenseId != other.mLicenseId) {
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
        // level is ignored. Id, owner, server and secret must all be non-empty, as getUrl and
        // getPageUrl build links from them; farm, original format, original secret and license are
        // not checked.
        boolean result = false;
        if (CommonUtils.isEmpty(mId)) {
            if (context != null) {
                context.debug("TLFlickrPhoto::isValidWithOptions: no ID - " + this);
            }
        } else if (CommonUtils.isEmpty(mOwnerId)) {
            if (context != null) {
                context.debug("TLFlickrPhoto::isValidWithOptions: no owner ID - " + this);
            }
        } else if (CommonUtils.isEmpty(mServerId)) {
            if (context != null) {
                context.debug("TLFlickrPhoto::isValidWithOptions: no server ID - " + this);
            }
        } else if (CommonUtils.isEmpty(mSecret)) {
            if (context != null) {
                context.debug("TLFlickrPhoto::isValidWithOptions: no secret - " + this);
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Example: farm 5, server 123, id 456, secret abc and THUMBNAIL give the path
     * 123/456_abc_t.jpg on host farm5 over https.
     */
    public String getUrl(PhotoSize size) {
        if (size == null) {
            size = PhotoSize.SMALL_SQUARE;
        }

        // ORIGINAL needs both the original format and the original secret. With either one missing
        // it degrades to LARGE_1024 and the normal jpg form; otherwise the original secret and
        // format take the place of secret and jpg.
        if (size == PhotoSize.ORIGINAL) {
            if (CommonUtils.isEmpty(mOriginalFormat) || CommonUtils.isEmpty(mOriginalSecret)) {
                size = PhotoSize.LARGE_1024;
            } else {
                return String.format(Locale.US, "https://farm%1$d.staticflickr.com/%2$s/%3$s_%4$s_%5$s.%6$s", mFarmId, mServerId, mId, mOriginalSecret, size.mCode, mOriginalFormat);
            }
        }
        // Locale.US keeps the farm number in ASCII digits whatever the default locale is.
        return String.format(Locale.US, "https://farm%1$d.staticflickr.com/%2$s/%3$s_%4$s_%5$s.jpg", mFarmId, mServerId, mId, mSecret, size.mCode);
    }

    public String getPageUrl() {
        String url = null;

        try {
            // BigInteger accepts ids longer than a long; a null or non-numeric id throws and is
            // caught below, which leaves url null for the fallback.
            BigInteger num = new BigInteger(mId);
            if (num.compareTo(BigInteger.ZERO) > 0) {
                // The alphabet's length, 58, is the base. The loop produces the least significant
                // digit first and prepends each one. Example: id 60 divides to 1 remainder 2, then
                // 0 remainder 1, so the characters at index 1 and 2 give 23.
                final String alphabet = "123456789abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ";
                final BigInteger base = BigInteger.valueOf(alphabet.length());
                final StringBuilder result = new StringBuilder();
                while (num.compareTo(BigInteger.ZERO) > 0) {
                    final BigInteger[] divmod = num.divideAndRemainder(base);
                    num = divmod[0];
                    result.insert(0, alphabet.charAt(divmod[1].intValue()));
                }
                url = "https://flic.kr/p/" + result.toString();
            }
        } catch (final Throwable e) {
        }

        // Also reached for zero or negative ids, for which the conversion is skipped.
        if (url == null) {
            url = String.format(Locale.US, "https://www.flickr.com/photos/%1$s/%2$s", mOwnerId, mId);
        }

        return url;
    }
}
