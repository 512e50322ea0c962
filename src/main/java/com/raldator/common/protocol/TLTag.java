/*
 * Holds a tag placed on a scene: a brief, a box normalized to [0..1], a link and a nubbin
 * placement. matches compares the brief at level 1 plus the box, link and nubbin. hashCode uses
 * only the box, so equal tags always hash alike. acceptsAtLevel checks the brief, the range of
 * each edge and the order of the edges. write emits the JSON fields chosen by mFlags when the
 * brief has a uuid, and all four field groups when it does not.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Describable;
import com.raldator.common.root.ItemMatcher;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.LogFormat;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLWriterJson;

import java.io.Serializable;

/**
 * Holds tag details.
 */
public class TLTag implements TLWriterJson.JsonWritable, ItemMatcher, LevelFilter, Describable, Serializable {
	public static final long serialVersionUID = 6l;
	
	/** Tag common details. */
	public final TLObjectBrief mBrief = new TLObjectBrief(null, TLObjectType.TAG, null, null, null);

	/** Tag box, normalized to [0..1]. */
	public float mLeft;
	/**
	 * All four edges share the [0..1] range. acceptsAtLevel also requires left <= right and top <=
	 * bottom.
	 */
	public float mTop;
	public float mRight;
	public float mBottom;
	
	/** Tag link. */
	public String mLink;
	
	/** Nubbin placement. */
	public String mNubbin;
	
	/** Field update flags. */
	public transient int mFlags;
	
	/**
	 * Constructs.
	 */
	public TLTag() {
	}
	
	/**
	 * Creates log-friendly text.
	 */
	@Override
	public String toString() {
		return
			"{brief:" + mBrief + 
			", box:" + 
				"{l:" + LogFormat.formatFloat(mLeft) + 
				", t:" + LogFormat.formatFloat(mTop) + 
				", r:" + LogFormat.formatFloat(mRight) + 
				", b:" + LogFormat.formatFloat(mBottom) + "}" +
			", link[" + mLink + "]" +
			", nubbin[" + mNubbin + "]" +
			", finu:" + Integer.toHexString(mFlags) +
			"}";
	}
	
	/** {@inheritDoc} */
	@Override
	public String describe() {
		return
			"{brief:" + CommonUtils.describe(mBrief) + 
			", box:" + 
				"{l:" + LogFormat.formatFloat(mLeft) + 
				", t:" + LogFormat.formatFloat(mTop) + 
				", r:" + LogFormat.formatFloat(mRight) + 
				", b:" + LogFormat.formatFloat(mBottom) + "}" +
			", link[" + mLink + "]" +
			", nubbin[" + mNubbin + "]" +
			", finu:" + Integer.toHexString(mFlags) +
			"}";
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		// matches ignores its level argument, so equals and matches always agree.
		return matches(obj, 0);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Only the box is hashed; adding 0.0f folds -0.0f into 0.0f, as != treats them as equal.
		int h = Float.floatToIntBits(mLeft + 0.0f);
		h = 31 * h + Float.floatToIntBits(mTop + 0.0f);
		h = 31 * h + Float.floatToIntBits(mRight + 0.0f);
		h = 31 * h + Float.floatToIntBits(mBottom + 0.0f);
		return h;
	}
	
	/**
	 * Compares with another item.
	 * @param obj object to match.
	 * 
	 * @return true, if the items match
	 */
	@Override
	public boolean matches(Object obj, int level) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof TLTag)) {
			return false;
		}
		TLTag that = (TLTag)obj;
		
		// The brief is compared through CommonUtils.matchesItem at level 1, whatever level was
		// passed in.
		if (!CommonUtils.matchesItem(this.mBrief, that.mBrief, 1)) {
			return false;
		}
		// Float != treats 0.0f and -0.0f as equal, which the hashCode folding relies on. It treats
		// NaN as unequal to everything.
		if (this.mLeft != that.mLeft) {
			return false;
		}
		if (this.mTop != that.mTop) {
			return false;
		}
		if (this.mRight != that.mRight) {
			return false;
		}
		if (this.mBottom != that.mBottom) {
			return false;
		}
		if (!CommonUtils.equalsNullSafe(this.mLink, that.mLink)) {
			return false;
		}
		if (!CommonUtils.equalsNullSafe(this.mNubbin, that.mNubbin)) {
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
		// The brief must pass at level 2 whatever level is requested. The checks stop at the first
		// failure, so only one reason is logged, at both debug and info.
		if (!mBrief.acceptsAtLevel(logger, 2)) {
			if (logger != null) {
				logger.debug("TLTag::isValid: invalid brief: " + CommonUtils.describe(this));
				logger.info("TLTag::isValid: invalid brief: " + this);
			}
			
			return false;
		}
		
		// Each edge is range-checked on its own before the order check below, so an out-of-range
		// edge is reported by name.
		if (!isNormalized(mLeft)) {
			if (logger != null) {
				logger.debug("TLTag::isValid: invalid left: " + CommonUtils.describe(this));
				logger.info("TLTag::isValid: invalid left: " + this);
			}
			
			return false;
		}

		if (!isNormalized(mTop)) {
			if (logger != null) {
				logger.debug("TLTag::isValid: invalid top: " + CommonUtils.describe(this));
				logger.info("TLTag::isValid: invalid top: " + this);
			}
			
			return false;
		}

		if (!isNormalized(mRight)) {
			if (logger != null) {
				logger.debug("TLTag::isValid: invalid right: " + CommonUtils.describe(this));
				logger.info("TLTag::isValid: invalid right: " + this);
			}
			
			return false;
		}

		if (!isNormalized(mBottom)) {
			if (logger != null) {
				logger.debug("TLTag::isValid: invalid bottom: " + CommonUtils.describe(this));
				logger.info("TLTag::isValid: invalid bottom: " + this);
			}
			
			return false;
		}

		// Equal edges pass, so a degenerate box such as left = right = 0.5 is accepted.
		if (mLeft > mRight || mTop > mBottom) {
			if (logger != null) {
				logger.debug("TLTag::isValid: invalid rectangle: " + CommonUtils.describe(this));
				logger.info("TLTag::isValid: invalid rectangle: " + this);
			}
			
			return false;
		}
			
		return true;
	}

	/**
	 * The bounds are inclusive, so 0 and 1 pass. NaN fails both comparisons and is rejected.
	 */
	public static boolean isNormalized(float f) {
		return f >= 0 && f <= 1;
	}
	
	/** {@inheritDoc} */
	@Override
	public TLWriterJson write(TLWriterJson wr) {
		boolean hasUuid = mBrief.hasUuid();
		// Without a uuid, description, box, link and nubbin are always written
		int flags = !hasUuid ? 15 : mFlags;
		
		// The id is written only when a uuid exists. The local uuid goes out under "state"
		// regardless of that, and flags do not govern either field.
		if (hasUuid) {
			wr.name("id").value(mBrief.mUuid);
		}
		if (mBrief.hasLocalUuid()) {
			wr.name("state").value(mBrief.mUuidLocal);
		}
		
		// The bits are 1 description, 2 box, 4 link and 8 nubbin. For example, mFlags = 6 on a tag
		// with a uuid writes only the box and the link.
		if ((flags & 1) != 0) {
			wr.name("description").value(CommonUtils.emptyIfNull(mBrief.mTitle));
		}
		if ((flags & 2) != 0) {
			wr.name("box");
			wr.beginObject();
			// The box goes out as x1/y1 for the left/top corner and x2/y2 for the right/bottom
			// corner.
			wr.name("x1").value(mLeft);
			wr.name("y1").value(mTop);
			wr.name("x2").value(mRight);
			wr.name("y2").value(mBottom);
			wr.endObject();
		}
		if ((flags & 4) != 0) {
			wr.name("link").value(CommonUtils.emptyIfNull(mLink));
		}
		if ((flags & 8) != 0) {
			wr.name("nubbin").value(CommonUtils.emptyIfNull(mNubbin));
		}
		
		return wr;
	}

	/**
	 * Applies text-size flags. 
	 * @param flags text-size flags
	 */
	public void applyFlags(int flags) {
		// Only the title is affected. TLScene.applyFlags forwards its flags here for each of its
		// tags.
		mBrief.mTitle = CommonUtils.truncate(mBrief.mTitle, flags);
	}
}
