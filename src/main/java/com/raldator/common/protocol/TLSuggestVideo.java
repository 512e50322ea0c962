/*
 * Holds a suggested video: uri, source, thumbnail, title, author, duration, aspect ratio and view
 * count. equals delegates to matches, which compares every field. hashCode mixes the same fields,
 * and size estimates the footprint. acceptsAtLevel requires a uri, a thumbnail and a title, and a
 * duration that is not negative. It logs the first failed check when a logger is given.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.ItemMatcher;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.LogFormat;
import com.raldator.common.root.Logger;
import com.raldator.common.root.Sizeable;

import java.io.Serializable;

/**
 * Holds video details.
 */
public class TLSuggestVideo implements Sizeable, ItemMatcher, LevelFilter, Serializable {
	/** Unavailable (unspecified) video suggestion. */
	public static final TLSuggestVideo EMPTY = new TLSuggestVideo();
	
	public static final long serialVersionUID = 2l;

	public String mUri;
	public String mSource;
	public String mThumbnail;
	public String mTitle;
	public String mAuthor;
	/**
	 * toString prints this value with an "ms" suffix.
	 */
	public long mDuration;
	public float mAspectRatio;
	public long mViewCount;

	/**
	 * Constructs.
	 */
	public TLSuggestVideo() {
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return
			"{uri[" + mUri + "]" +
			", src[" + mSource + "]" +
			", thumb[" + mThumbnail + "]" +
			", title[" + mTitle + "]" +
			", author[" + mAuthor + "]" +
			", d:" + mDuration + "ms" +
			", as:" + LogFormat.formatFloat(mAspectRatio) +
			", vc:" + mViewCount + "}";
	}

	/** {@inheritDoc} */
	@Override
	public int size() {
		// The five strings are sized by CommonUtils.estimateSize. The primitives add a fixed 8 + 4
		// + 8 = 20 bytes, which are the Java widths of long, float and long.
		return 
			CommonUtils.estimateSize(mUri, null) +
			CommonUtils.estimateSize(mSource, null) +
			CommonUtils.estimateSize(mThumbnail, null) +
			CommonUtils.estimateSize(mTitle, null) +
			CommonUtils.estimateSize(mAuthor, null) +
			8 +	/* mDuration */
			4	/* mAspectRatio */ +
			8 	/* mViewCount */;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		// matches ignores its level argument, so equality is a plain field-by-field comparison.
		return matches(obj, 0);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		int result = (mUri == null ? 0 : mUri.hashCode());
		result = 31 * result + (mSource == null ? 0 : mSource.hashCode());
		result = 31 * result + (mThumbnail == null ? 0 : mThumbnail.hashCode());
		result = 31 * result + (mTitle == null ? 0 : mTitle.hashCode());
		result = 31 * result + (mAuthor == null ? 0 : mAuthor.hashCode());
		result = 31 * result + (int)(mDuration ^ (mDuration >>> 32));
		// Both 0.0f and -0.0f pass the == test and hash to 0. This keeps the hash consistent with
		// matches, where != treats the two zeros as equal.
		result = 31 * result + (mAspectRatio == 0.0f ? 0 : Float.floatToIntBits(mAspectRatio));
		result = 31 * result + (int)(mViewCount ^ (mViewCount >>> 32));
		return result;
	}
	
	/**
	 * Compares with another item.
	 * @param obj object to match.
	 * 
	 * @return true, if the items match
	 */
	@Override
	public boolean matches(Object obj, int level) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof TLSuggestVideo)) {
			return false;
		}
		TLSuggestVideo that = (TLSuggestVideo)obj;
		
		if (!CommonUtils.equalsNullSafe(this.mUri, that.mUri)) {
			return false;
		}
		if (!CommonUtils.equalsNullSafe(this.mSource, that.mSource)) {
			return false;
		}
		if (!CommonUtils.equalsNullSafe(this.mThumbnail, that.mThumbnail)) {
			return false;
		}
		if (!CommonUtils.equalsNullSafe(this.mTitle, that.mTitle)) {
			return false;
		}
		if (!CommonUtils.equalsNullSafe(this.mAuthor, that.mAuthor)) {
			return false;
		}
		if (this.mDuration != that.mDuration) {
			return false;
		}
		// The float != treats NaN as unequal even to itself. An item with a NaN ratio therefore
		// matches only itself, through the identity check above.
		if (this.mAspectRatio != that.mAspectRatio) {
			return false;
		}
		if (this.mViewCount != that.mViewCount) {
			return false;
		}

		return true;
	}
	
	/**
	 * Checks that the item conforms to the required level.
	 * @return true, if the item is valid
	 */
	@Override
	public boolean accepts(Logger logger) {
		return acceptsAtLevel(logger, 0);
	}

	/** {@inheritDoc} */
	@Override
	public boolean acceptsAtLevel(Logger logger, int level) {
		// The checks run in a fixed order and return at the first failure, so at most one reason
		// is logged. The level argument is not used.
		if (CommonUtils.isEmpty(mUri)) {
			if (logger != null) {
				logger.debug("TLSuggestVideo::isValidWithOptions: no uri:" + this);
			}
			
			return false;
		}
		
		if (CommonUtils.isEmpty(mThumbnail)) {
			if (logger != null) {
				logger.debug("TLSuggestVideo::isValidWithOptions: no thumbnail:" + this);
			}
			
			return false;
		}
		
		if (CommonUtils.isEmpty(mTitle)) {
			if (logger != null) {
				logger.debug("TLSuggestVideo::isValidWithOptions: no title:" + this);
			}
			
			return false;
		}
			
		// Zero passes; only a negative duration fails. Source, author, aspect ratio and view count
		// are never checked.
		if (mDuration < 0) {
			if (logger != null) {
				logger.debug("TLSuggestVideo::isValidWithOptions: no valid duration:" + this);
			}
			
			return false;
		}
		
		return true;
	}
}
