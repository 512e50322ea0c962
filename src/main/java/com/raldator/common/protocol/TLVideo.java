/*
 * Video object of the protocol model: a brief of type VIDEO, thumbnail, visibility, creation time,
 * size, touch count, owner, stream variants, an embed URI and an interactive flag. Equality runs
 * through matches, which compares every field and compares the brief through matchesItem; hashCode
 * mixes the same fields except the brief. Validity depends only on the brief. findBestVariant
 * chooses a stream for a display size, and the TLObjectGeneric getters expose selected fields.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Describable;
import com.raldator.common.root.ItemMatcher;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.LogFormat;
import com.raldator.common.root.Logger;

import java.io.Serializable;
import java.util.ArrayList;

public class TLVideo implements TLObjectGeneric, ItemMatcher, LevelFilter, Describable, Serializable {

	/**
	 * One playable form of the video: name, URI, MIME type and pixel size. Equality compares all
	 * five fields, nulls included, and hashCode mixes the same five, so the two agree.
	 */
	public static class StreamVariant implements ItemMatcher, LevelFilter, Serializable {

		public static final long serialVersionUID = 1;

		public String		mName;
		public String		mUri;
		public String		mMime;
		public int			mWidth;
		public int			mHeight;


		@Override
		public String toString () {
			final StringBuilder res = new StringBuilder ();
			res.append ("{");
			res.append ("name:[").append (this.mName).append ("]");
			res.append (", uri[").append (this.mUri).append ("]");
			res.append (", mime[").append (this.mMime).append ("]");
			res.append (", w:").append (this.mWidth);
			res.append (", h:").append (this.mHeight);
			res.append ("}");

			return res.toString ();
		}


		@Override
		public boolean equals (Object object) {
			return this.matches (object, 0);
		}

		@Override
		public int hashCode () {
			int result = (this.mName == null ? 0 : this.mName.hashCode ());
			result = 31 * result + (this.mUri == null ? 0 : this.mUri.hashCode ());
			result = 31 * result + (this.mMime == null ? 0 : this.mMime.hashCode ());
			result = 31 * result + this.mWidth;
			result = 31 * result + this.mHeight;
			return result;
		}

		@Override
		public boolean matches (Object object, int options) {
			boolean fRet = true;

			do {
				if (this == object) {break;}
				if (!(object instanceof StreamVariant)) {fRet = false; break;}
				final StreamVariant var = (StreamVariant) object;
				if (!CommonUtils.equalsNullSafe (this.mName, var.mName)) {fRet = false; break;}
				if (!CommonUtils.equalsNullSafe (this.mUri, var.mUri)) {fRet = false; break;}
				if (!CommonUtils.equalsNullSafe (this.mMime, var.mMime)) {fRet = false; break;}
				if (this.mWidth != var.mWidth) {fRet = false; break;}
				if (this.mHeight != var.mHeight) {fRet = false; break;}
			} while (false);

			return fRet;
		}


		@Override
		public boolean accepts (Logger logger) {return this.acceptsAtLevel (logger, 0);}

		/**
		 * The level argument is ignored; a variant is valid only when its URI is non-empty,
		 * whatever its size or type.
		 */
		@Override
		public boolean acceptsAtLevel (Logger logger, int level) {
			boolean fRet = false;

			do {
				if (CommonUtils.isEmpty (this.mUri)) {
					if (logger != null) {logger.debug ("TLVideo::StreamVariant::isValidWithOptions: no URI: " + this);}
					break;
				}

				fRet = true;
			} while (false);

			return fRet;
		}
	}

	public static final long serialVersionUID = 18;

	/**
	 * Shared instance compared by identity in isPlaceholder.
	 */
	public static final TLVideo EMPTY = new TLVideo ();

	/**
	 * Final, so it is never replaced; it is built with type VIDEO and all other constructor
	 * arguments null.
	 */
	public final TLObjectBrief mBrief = new TLObjectBrief (null, TLObjectType.VIDEO, null, null, null);
	public String mThumbnail;
	public TLObjectVisibility mVisibility;
	public long mTimeCreated;
	public int mWidth;
	public int mHeight;
	public int mTouchCount;
	public TLUser mOwner;
	/**
	 * May be null or empty, in which case findBestVariant returns null.
	 */
	public ArrayList<StreamVariant> mStreamVariants;
	public String mUriEmbeded;
	public boolean mInteractive;


	@Override
	public String toString () {
		return	"{" +
				"brief:" + this.mBrief +
				", thumb[" + this.mThumbnail + "]" +
				", vis:" + this.mVisibility +
				", created:" + LogFormat.formatTime (this.mTimeCreated) +
				", w:" + this.mWidth +
				", h:" + this.mHeight +
				", t.c:" + this.mTouchCount +
				", owner:" + this.mOwner +
				", vars:" + CommonUtils.toDebugString (this.mStreamVariants) +
				", uri.em[" + this.mUriEmbeded + "]" +
				", int:" + this.mInteractive +
				"}";
	}


	@Override
	public String describe () {
		return	"{" +
				"brief:" + CommonUtils.describe (this.mBrief) +
				", url[" + this.mThumbnail + "]" +
				", vis:" + this.mVisibility +
				", created:" + LogFormat.formatTime (this.mTimeCreated) +
				", w:" + this.mWidth +
				", h:" + this.mHeight +
				", t.c:" + this.mTouchCount +
				", owner:" + CommonUtils.describe (this.mOwner) +
				", vars:" + CommonUtils.toDebugString (this.mStreamVariants) +
				", uri.em[" + this.mUriEmbeded + "]" +
				", int:" + this.mInteractive +
				"}";
	}


	@Override
	public boolean equals (Object object) {
		return this.matches (object, 0);
	}

	@Override
	public int hashCode () {
		// Brief is left out: it is compared with matchesItem at option 1, not by plain equality.
		int result = (this.mThumbnail == null ? 0 : this.mThumbnail.hashCode ());
		// Visibility adds its ordinal plus one, so a null visibility (0) differs from the first
		// constant. The time is folded to an int the same way Long.hashCode does it.
		result = 31 * result + (this.mVisibility == null ? 0 : this.mVisibility.ordinal () + 1);
		result = 31 * result + (int) (this.mTimeCreated ^ (this.mTimeCreated >>> 32));
		result = 31 * result + this.mWidth;
		result = 31 * result + this.mHeight;
		result = 31 * result + this.mTouchCount;
		result = 31 * result + (this.mOwner == null ? 0 : this.mOwner.hashCode ());
		result = 31 * result + (this.mStreamVariants == null ? 0 : this.mStreamVariants.hashCode ());
		result = 31 * result + (this.mUriEmbeded == null ? 0 : this.mUriEmbeded.hashCode ());
		result = 31 * result + (this.mInteractive ? 1 : 0);
		return result;
	}

	@Override
	public boolean matches (Object object, int options) {
		boolean fRet = true;

		do {
			if (this == object) {break;}
			if (!(object instanceof TLVideo)) {fRet = false; break;}
			final TLVideo vid = (TLVideo) object;
			// The options argument is not read. The brief goes through matchesItem with option 1
			// and every other field must be equal, so two videos that differ only in touch count
			// are unequal.
			if (!CommonUtils.matchesItem (this.mBrief, vid.mBrief, 1)) {fRet = false; break;}
			if (!CommonUtils.equalsNullSafe (this.mThumbnail, vid.mThumbnail)) {fRet = false; break;}
			if (this.mVisibility != vid.mVisibility) {fRet = false; break;}
			if (this.mTimeCreated != vid.mTimeCreated) {fRet = false; break;}
			if (this.mWidth != vid.mWidth) {fRet = false; break;}
			if (this.mHeight != vid.mHeight) {fRet = false; break;}
			if (this.mTouchCount != vid.mTouchCount) {fRet = false; break;}
			if (!CommonUtils.equalsNullSafe (this.mOwner, vid.mOwner)) {fRet = false; break;}
			if (!CommonUtils.equalsNullSafe (this.mStreamVariants, vid.mStreamVariants)) {fRet = false; break;}
			if (!CommonUtils.equalsNullSafe (this.mUriEmbeded, vid.mUriEmbeded)) {fRet = false; break;}
			if (this.mInteractive != vid.mInteractive) {fRet = false; break;}
		} while (false);

		return fRet;
	}


	@Override
	public boolean accepts (Logger logger) {return this.acceptsAtLevel (logger, 0);}

	@Override
	public boolean acceptsAtLevel (Logger logger, int level) {
		boolean fRet = false;

		do {
			// Only the brief is checked, at level 2; the level argument and the stream variants
			// play no part. On failure with a non-null logger, the video is logged as debug
			// through describe and as info through toString.
			if (!this.mBrief.acceptsAtLevel (logger, 2)) {
				if (logger != null) {
					logger.debug ("TLVideo::isValidWithOptions: invalid brief: " + CommonUtils.describe (this));
					logger.info ("TLVideo::isValidWithOptions: invalid brief: " + this);
				}
				break;
			}

			// don't check mStreamVariants

			fRet = true;
		} while (false);

		return fRet;
	}

	// find the closest fit, preferring MP4 or 3GPP variants
	public StreamVariant findBestVariant (int appWidth, int appHeight) {
		StreamVariant res = null;

		do {
			// Null is returned when there are no variants or none passes the acceptance check.
			if (CommonUtils.isEmpty(this.mStreamVariants)) {break;}
			
			// prefer items in this order:
			// -- mobile formats close in size
			// -- non-mobile formats close in size

			final float appMax = Math.max (appWidth, appHeight);
			// fPreferMobile and dblResDiff describe the current choice res: whether it is MP4 or
			// 3GPP, and its size distance.
			boolean fPreferMobile = false;
			double dblResDiff = 0;
			// For an app size of 1280, a 1920 WebM is taken first (distance 0.18). A later 640 MP4
			// replaces it despite its distance of 0.30, because mobile formats win. After that, no
			// non-mobile variant can displace the mobile choice, and equal distances keep the
			// earlier variant.
			for (StreamVariant variant : this.mStreamVariants) {

				// check if variant is acceptable

				boolean fDisqualifyCandidate = (!CommonUtils.acceptsAtLevel (variant, (Logger) null, 0));
				// Variants rejected by CommonUtils.acceptsAtLevel at level 0 are never chosen.
				if (fDisqualifyCandidate) {continue;}

				// check if current option is a mobile format

				final boolean fSelectionIsMobilePrefered = (
						CommonUtils.equalsNullSafe ("video/mp4", variant.mMime) ||
						CommonUtils.equalsNullSafe ("video/3gpp", variant.mMime)
				);

				// log-scale difference between the variant size and the requested size

				double dblVariantResDiff = 0;
				// Distance is |log10(larger variant side / larger app side)|, so halving and
				// doubling count the same. When either size is zero or less, the distance stays 0,
				// which no later variant of the same format class can beat.
				if (appMax > 0) {
					final float varMax = Math.max (variant.mWidth, variant.mHeight);
					if (varMax > 0) {
						dblVariantResDiff = Math.abs (Math.log10 (varMax / appMax));
					}
				}

				// compare current variant to selection candidate

				boolean fReplaceCurrSelection = false;

				// always assign a result
				if (res == null) {
					fReplaceCurrSelection = true;
				} else if (fPreferMobile != fSelectionIsMobilePrefered) {
				// prefer mobile format
					fReplaceCurrSelection = fSelectionIsMobilePrefered;
				} else if (dblVariantResDiff < dblResDiff) {
				// prefer resolution matching our size
					fReplaceCurrSelection = true;
				}

				// assign the selection candidate

				if (fReplaceCurrSelection) {res = variant; fPreferMobile = fSelectionIsMobilePrefered; dblResDiff = dblVariantResDiff;}
			}
		} while (false);

		return res;
	}


	@Override
	public boolean isPlaceholder () {
		// Only the shared EMPTY instance is a placeholder; an equal but separate blank video is
		// not.
		boolean fReturn = (this == TLVideo.EMPTY);

		return (fReturn);
	}

	@Override
	public TLObjectBrief getBrief () {
		return (this.mBrief);
	}
	
	@Override
	public TLObjectVisibility getVisibility () {
		return (this.mVisibility);
	}
	
	@Override
	public long getTimeCreated () {
		return (this.mTimeCreated);
	}
	
	@Override
	public TLUser getOwner () {
		return (this.mOwner);
	}
	
	/**
	 * getLevel, getRank and getIndex return the width, height and touch count respectively.
	 */
	@Override
	public int getLevel () {
		return (this.mWidth);
	}
	
	@Override
	public int getRank () {
		return (this.mHeight);
	}
	
	@Override
	public int getIndex () {
		return (this.mTouchCount);
	}
}
