/*
 * Holds Open Graph data for a page: a content type, a title, a thumbnail and the list of parsed
 * properties. Each property is a PropRaw or a PropContent. It is filled by repeated setAttribute
 * calls, where a null attribute name stands for the main value. finishParsing then lets a
 * PropContent derive its URI, MIME type, content type and size from those strings. acceptsAtLevel
 * reads these derived fields, so it belongs after finishParsing. findProp looks a property up by
 * name in list order.
 */
package com.raldator.common.protocol;

import static com.raldator.common.root.CommonUtils.emptyIfNull;
import static com.raldator.common.root.CommonUtils.equalsNullSafe;
import static com.raldator.common.root.CommonUtils.nullIfEmpty;
import static com.raldator.common.root.CommonUtils.toDebugString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.Logger;

public class TLOpenGraphInfo implements LevelFilter, Serializable {

	public static enum Type {
		GENERIC,
		IMAGE,
		VIDEO;
	}

	public static class PropRaw implements LevelFilter, Serializable {

		public final static long serialVersionUID = 1;

		public PropRaw() {
			mAttrs = new HashMap();
		}

		public String toString() {
			return "{n[" + mName + "], v[" + mValue + "], attrs: " + mAttrs + "}";
		}

		@Override
		public boolean equals(Object other) {
			if (other == this) {
				return true;
			}
			else if (other == null) {
				return false;
			}
			else if (!(other instanceof PropRaw)) {
				return false;
			}
			else {
				final PropRaw o = (PropRaw) other;

				if (!equalsNullSafe(mName, o.mName)) {
					return false;
				}
				else if (!equalsNullSafe(mValue, o.mValue)) {
					return false;
				}
				else if (!equalsNullSafe(mAttrs, o.mAttrs)) {
					return false;
				}
				else {
					return true;
				}
			}
		}

		@Override
		public int hashCode() {
			int result = (mName == null) ? 0 : mName.hashCode();
			result = 31 * result + ((mValue == null) ? 0 : mValue.hashCode());
			result = 31 * result + ((mAttrs == null) ? 0 : mAttrs.hashCode());
			return result;
		}

		@Override
		public boolean accepts(Logger logger) {
			return acceptsAtLevel(logger, 0);
		}

		@Override
		public boolean acceptsAtLevel(Logger logger, int options) {
			// No further requirements
			return true;
		}

		/**
		 * Does nothing here; PropContent overrides it to derive its typed fields from the
		 * collected strings.
		 */
		public void finishParsing() {
		}

		/**
		 * A null name sets the main value; any other name adds an attribute. The first value
		 * always wins: a second main value or a repeated name returns false and changes nothing.
		 */
		public boolean setAttribute(final String attrName, final String attrValue) {
			final String value = emptyIfNull(attrValue);

			if (attrName == null) {
				if (mValue != null) {
					return false;
				}

				mValue = value;
			}
			else {
				if (mAttrs.containsKey(attrName)) {
					return false;
				}

				mAttrs.put(attrName, value);
			}

			return true;
		}

		public String mName;
		public String mValue;
		/**
		 * Maps attribute name to string value; the map instance is final, but its entries change.
		 */
		public final HashMap mAttrs;

	}

	public static class PropContent extends PropRaw {

		public final static long serialVersionUID = 1;

		public static enum Type {

			IMAGE("image/", true),
			VIDEO("video/", true),
			AUDIO("audio/", false);

			private Type(final String mime, final boolean hasSize) {
				mMimeBase = mime;
				mHasSize = hasSize;
			}

			public final String mMimeBase;
			/**
			 * mHasSize decides whether finishParsing reads width and height and whether
			 * OPT_HAS_SIZE is enforced; AUDIO skips both.
			 */
			public final boolean mHasSize;

		}

		/**
		 * Leaves mType null so that finishParsing may infer it from the MIME type.
		 */
		public PropContent() {
		}

		/**
		 * A preset type wins, because finishParsing infers a type only when none is set.
		 */
		public PropContent(final Type type) {
			super();

			mType = type;
		}

		public String toString() {
			return "{" + super.toString() + ", uri[" + mUri + "], uri.sec[" + mUriSecure + "], type: " + mType + ", mime[" + mMime + "], w:" + mWidth + ", h:" + mHeight + "}";
		}

		/**
		 * Checks the PropRaw fields first, then the typed fields; hashCode stays PropRaw's,
		 * computed from the name, value and attributes.
		 */
		@Override
		public boolean equals(Object other) {
			if (other == this) {
				return true;
			}
			else if (!super.equals(other)) {
				return false;
			}
			else if (!(other instanceof PropContent)) {
				return false;
			}
			else {
				final PropContent o = (PropContent) other;

				if (!equalsNullSafe(mUri, o.mUri)) {
					return false;
				}
				else if (!equalsNullSafe(mUriSecure, o.mUriSecure)) {
					return false;
				}
				else if (mType != o.mType) {
					return false;
				}
				else if (!equalsNullSafe(mMime, o.mMime)) {
					return false;
				}
				else if (mWidth != o.mWidth) {
					return false;
				}
				else if (mHeight != o.mHeight) {
					return false;
				}
				else {
					return true;
				}
			}
		}

		public final static int OPT_HAS_URI = 0x01;
		public final static int OPT_HAS_SIZE = 0x02;

		/**
		 * Requires a type. OPT_HAS_URI needs a non-empty mUri, and OPT_HAS_SIZE needs a positive
		 * width and height only for types that carry a size. Example: an IMAGE with width 640 and
		 * height 0 fails under OPT_HAS_SIZE, while an AUDIO prop with no size passes.
		 */
		@Override
		public boolean acceptsAtLevel(Logger logger, int options) {
			if (!super.acceptsAtLevel(logger, options)) {
				return false;
			}
			else if (mType == null) {
				if (logger != null) {
					logger.debug("TLOpenGraphInfo::PropContent::isValidWithOptions: no type: " + this);
				}

				return false;
			}
			else if ((options & OPT_HAS_URI) != 0 && CommonUtils.isEmpty(mUri)) {
				if (logger != null) {
					logger.debug("TLOpenGraphInfo::PropContent::isValidWithOptions: no uri: " + this);
				}

				return false;
			}
			else if ((options & OPT_HAS_SIZE) != 0 && mType.mHasSize) {
				if (mWidth <= 0) {
					if (logger != null) {
						logger.debug("TLOpenGraphInfo::PropContent::isValidWithOptions: invalid width: " + this);
					}

					return false;
				}
				else if (mHeight <= 0) {
					if (logger != null) {
						logger.debug("TLOpenGraphInfo::PropContent::isValidWithOptions: invalid height: " + this);
					}

					return false;
				}
				else {
					// All is fine
					return true;
				}
			}
			else {
				return true;
			}
		}

		@Override
		public void finishParsing() {
			mUriSecure = nullIfEmpty((String) (mAttrs.get("secure_url")));
			// URI fallback order is the main value, then the url attribute, then secure_url, so a
			// prop that has only secure_url still gets an mUri.
			mUri = nullIfEmpty(mValue);

			if (mUri == null) {
				mUri = nullIfEmpty((String) (mAttrs.get("url")));

				if (mUri == null) {
					mUri = mUriSecure;
				}
			}

			mMime = nullIfEmpty((String) (mAttrs.get("type")));

			// The first type whose base prefixes the MIME string wins: "video/mp4" gives VIDEO,
			// while "text/html" leaves mType null and skips size parsing.
			if (mType == null && mMime != null) {
				for (Type type : Type.values()) {
					if (mMime.startsWith(type.mMimeBase)) {
						mType = type;
						break;
					}
				}
			}

			// A missing, empty or non-numeric dimension ends as 0, because parseInt throws
			// NumberFormatException for null or bad text: "640" gives 640, and "640px" gives 0.
			if (mType != null && mType.mHasSize) {
				try {
					mWidth = Integer.parseInt(emptyIfNull((String) (mAttrs.get("width"))));
				}
				catch (NumberFormatException nfe) {
					mWidth = 0;
				}

				try {
					mHeight = Integer.parseInt(emptyIfNull((String) (mAttrs.get("height"))));
				}
				catch (NumberFormatException nfe) {
					mHeight = 0;
				}
			}
		}

		/**
		 * Follows the same first-value rule as PropRaw, and the main value and the url attribute
		 * must also agree. After setAttribute(null, "a"), setting url to "b" returns false while
		 * url "a" is accepted, and the reverse order behaves the same way.
		 */
		@Override
		public boolean setAttribute(final String attrName, final String attrValue) {
			final String value = emptyIfNull(attrValue);

			if (attrName == null) {
				if (mValue != null) {
					return false;
				}

				if (mAttrs.containsKey("url") && !equalsNullSafe(value, mAttrs.get("url"))) {
					// URL already specified with a different value
					return false;
				}

				mValue = value;
			}
			else {
				if (mAttrs.containsKey(attrName)) {
					return false;
				}

				if (equalsNullSafe("url", attrName) && mValue != null && !equalsNullSafe(mValue, value)) {
					// Conflict, url value already set
					return false;
				}

				mAttrs.put(attrName, value);
			}

			return true;
		}

		public String mUri; // Generic reference to content
		public String mUriSecure; // Secure URI
		public PropContent.Type mType; // Type
		public String mMime; // MIME content type, as string
		public int mWidth; // Width (0 if not known)
		public int mHeight; // Height (0 if not known)

	}

	public final static long serialVersionUID = 6;

	public TLOpenGraphInfo() {
		// New info starts as GENERIC with an empty property list.
		mType = Type.GENERIC;
		mProps = new ArrayList();
	}

	public String toString() {
		return "{type: " + mType + ", title[" + mTitle + "], thumbnail[" + mThumbnailUri + "], props: " + toDebugString(mProps) + "}";
	}

	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		else if (other == null) {
			return false;
		}
		else if (!(other instanceof TLOpenGraphInfo)) {
			return false;
		}
		else {
			final TLOpenGraphInfo o = (TLOpenGraphInfo) other;

			if (mType != o.mType) {
				return false;
			}
			else if (!equalsNullSafe(mTitle, o.mTitle)) {
				return false;
			}
			else if (!equalsNullSafe(mThumbnailUri, o.mThumbnailUri)) {
				return false;
			}
			else if (!equalsNullSafe(mProps, o.mProps)) {
				return false;
			}
			else {
				return true;
			}
		}
	}

	@Override
	public int hashCode() {
		// Ordinal plus one keeps a null type apart from GENERIC.
		int result = (mType == null) ? 0 : mType.ordinal() + 1;
		result = 31 * result + ((mTitle == null) ? 0 : mTitle.hashCode());
		result = 31 * result + ((mThumbnailUri == null) ? 0 : mThumbnailUri.hashCode());
		result = 31 * result + ((mProps == null) ? 0 : mProps.hashCode());
		return result;
	}

	@Override
	public boolean accepts(Logger logger) {
		return acceptsAtLevel(logger, 0);
	}

	@Override
	public boolean acceptsAtLevel(Logger logger, int options) {
		// No further requirements
		return true;
	}

	/**
	 * Only the title and the thumbnail count, so info that has properties but neither of these is
	 * still empty.
	 */
	public boolean isEmpty() {
		return (CommonUtils.isEmpty(mTitle) && CommonUtils.isEmpty(mThumbnailUri));
	}

	/**
	 * Returns the first property with that exact name in list order, or null for an empty name or
	 * no match; each element is cast to PropRaw.
	 */
	public PropRaw findProp(final String propName) {
		if (CommonUtils.isEmpty(propName)) {
			return null;
		}

		for (Object v : mProps) {
			final PropRaw prop = (PropRaw) v;

			if (equalsNullSafe(propName, prop.mName)) {
				return prop;
			}
		}

		return null;
	}

	public Type mType; // Type of the content
	public String mTitle; // Open Graph title
	public String mThumbnailUri; // Thumbnail URI
	public final ArrayList mProps; // Parsed props
}
