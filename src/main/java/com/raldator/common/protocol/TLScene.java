package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Describable;
import com.raldator.common.root.ItemMatcher;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.LogFormat;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLWriterJson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds scene details.
 */
public class TLScene implements TLObjectGeneric, TLWriterJson.JsonWritable, ItemMatcher, LevelFilter, Describable, Serializable {
	/** Unavailable scene. */
	public static final TLScene EMPTY = new TLScene();
	
	public static final long serialVersionUID = 22l;
	
	/** Scene item brief. */
	public final TLObjectBrief mBrief = new TLObjectBrief(null, TLObjectType.SCENE, null, null, null);

	/** Scene url. */
	public String mUrl;
		
	/** Current visibility. */
	public TLObjectVisibility mVisibility;
	
	/** When was the object created.*/
	public long mTimeCreated;
	
	/** Scene image width. */
	public int mWidth;
	
	/** Scene image height. */
	public int mHeight;
	
	/** Touch count. */
	public int mTouchCount;
	
	/** Scene owner. */
	public TLUser mOwner;
	
	/** Scene tags. */
	public ArrayList mTags;

	/** Field updating flags. */
	public transient int mFlags;
	
	/**
	 * Constructs.
	 */
	public TLScene() {
	}

	/**
	 * Creates log-friendly text.
	 */
	@Override
	public String toString() {
		return
			"{brief:" + mBrief + 
			", url[" + mUrl + "]" + 
			", vis:" + mVisibility + 
			", created:" + LogFormat.formatTime(mTimeCreated) + 
			", w:" + mWidth + 
			", h:" + mHeight + 
			", t.c:" + mTouchCount + 
			", owner:" + mOwner + 
			", tags:" + CommonUtils.toDebugString(mTags) + 
			", finu:" + Integer.toHexString(mFlags) + "}";
	}
	
	/** {@inheritDoc} */
	@Override
	public String describe() {
		return 
			"{brief:" + CommonUtils.describe(mBrief) + 
			", url[" + mUrl + "]" + 
			", vis:" + mVisibility + 
			", created:" + LogFormat.formatTime(mTimeCreated) + 
			", w:" + mWidth + 
			", h:" + mHeight + 
			", t.c:" + mTouchCount + 
			", owner:" + CommonUtils.describe(mOwner) + 
			", tags:" + CommonUtils.toDescribedString(mTags) + 
			", finu:" + Integer.toHexString(mFlags) + "}";
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		// Equality is the strictest match, level 0.
		return matches(obj, 0);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Brief, owner and tags are left out; equal scenes always agree on the other fields.
		int h = mUrl == null ? 0 : mUrl.hashCode();
		h = 31 * h + (mVisibility == null ? 0 : mVisibility.hashCode());
		h = 31 * h + (int)(mTimeCreated ^ (mTimeCreated >>> 32));
		h = 31 * h + mWidth;
		h = 31 * h + mHeight;
		h = 31 * h + mTouchCount;
		return h;
	}

	/** {@inheritDoc} */
	@Override
	public boolean matches(Object obj, int level) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof TLScene)) {
			return false;
		}
		
		TLScene that = (TLScene)obj;
		
		// Briefs are compared at level 1 whatever level was asked for.
		if (!CommonUtils.matchesItem(this.mBrief, that.mBrief, 1)) {
			return false;
		}

		if (!CommonUtils.equalsNullSafe(this.mUrl, that.mUrl)) {
			return false;
		}

		if (this.mVisibility != that.mVisibility) {
			return false;
		}

		if (this.mTimeCreated != that.mTimeCreated) {
			return false;
		}

		if (this.mWidth != that.mWidth) {
			return false;
		}

		if (this.mHeight != that.mHeight) {
			return false;
		}

		if (this.mTouchCount != that.mTouchCount) {
			return false;
		}

		if (!CommonUtils.equalsNullSafe(this.mOwner, that.mOwner)) {
			return false;
		}
		
		if (!CommonUtils.equalsNullSafe(this.mTags, that.mTags)) {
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
		// Only the brief is checked, at level 2; the other scene fields never make a scene
		// invalid.
		if (!mBrief.acceptsAtLevel(logger, 2)) {
			if (logger != null) {
				logger.debug("TLScene::isValidWithOptions: invalid brief: " + CommonUtils.describe(this));
				logger.info("TLScene::isValidWithOptions: invalid brief: " + this);
			}
			
			return false;
		}
			
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public TLWriterJson write(TLWriterJson wr) {
		// Without a uuid, url, title and visibility are always written
		int flags = mBrief.hasUuid() ? mFlags : 7;

		// Bit 1 is title, bit 2 is url, bit 4 is visibility; the value 7 sets all three.
		if ((flags & 2) != 0) {
			wr.name("url").value(CommonUtils.emptyIfNull(mUrl));
		}
		if ((flags & 1) != 0) {
			wr.name("title").value(CommonUtils.emptyIfNull(mBrief.mTitle));
		}
		// Visibility is skipped when null even if its flag is set.
		if ((flags & 4) != 0 && mVisibility != null) {
			wr.name("visibility").value(mVisibility.mCode);
		}
		// Tags are written whenever present, independent of the flags.
		if (!CommonUtils.isEmpty(mTags)) {
			wr.name("tags").array(mTags);	
		}
		
		return wr;
	}

	/**
	 * Checks whether this is the unavailable placeholder scene.
	 * @return true, if this is {@link #EMPTY}
	 */
	@Override
	public boolean isPlaceholder() {
		return this == EMPTY;
	}

	/** @return common object properties */
	@Override
	public TLObjectBrief getBrief() {
		return mBrief;
	}

	/** @return my visibility */
	@Override
	public TLObjectVisibility getVisibility() {
		return mVisibility;
	}

	/** @return when created */
	@Override
	public long getTimeCreated() {
		return mTimeCreated;
	}

	/** @return my owner */
	@Override
	public TLUser getOwner() {
		return mOwner;
	}
	
	/** @return scene image width */
	@Override
	public int getLevel() {
		// The generic level, rank and index accessors carry width, height and touch count.
		return mWidth;
	}

	/** @return scene image height */
	@Override
	public int getRank() {
		return mHeight;
	}

	/** @return touch count */
	@Override
	public int getIndex() {
		return mTouchCount;
	}
	
	/**
	 * Applies text-size flags. 
	 * @param flags text-size flags
	 */
	public void applyFlags(int flags) {
		// Only the tag titles are changed, each truncated according to the flags.
		if (!CommonUtils.isEmpty(mTags)) {
			for (Iterator i = mTags.iterator(); i.hasNext();) {
				TLTag t = (TLTag)i.next();
				t.applyFlags(flags);
			}
		}
	}
}
