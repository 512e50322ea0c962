/*
 * Holds app feature settings as seven string fields and seven typed fields with defaults, and
 * supports printing, comparing, hashing, copying and validating them. equals, hashCode, diffMask,
 * copyFrom and toString each walk the same fourteen fields, so a new field has to be added to all
 * of them. diffMask and copyFrom treat a null argument as the default state: use_mp false, LOW
 * quality, limit 30, tag_auto 2, text max 2000, both show flags false and every string null.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.Logger;

public class AppFeatures implements LevelFilter {


	/**
	 * The same default serves the field initializer and the null-argument branches of diffMask and
	 * copyFrom.
	 */
	public static final TLVideoQuality DEFAULT_VIDEO_QUALITY = TLVideoQuality.LOW;

	public String qualities;
	public String videoLengthLimitS;
	public String tagAutoS;
	public String showDbmS;
	public String videoPromo;
	public String tagTextLengthMaxS;
	public String showFindimbS;

	/**
	 * These initial values are repeated as literals in diffMask(null) and copyFrom(null), so
	 * changing a default here means changing both methods too.
	 */
	public boolean use_mp = false;
	public TLVideoQuality video_quality = DEFAULT_VIDEO_QUALITY;
	public int video_length_limit = 30;
	public int tag_auto = 2;
	public boolean show_dbm = false;
	public int tag_text_length_max = 2000;
	public boolean show_findimb = false;


	@Override
	public String toString() {
		return "{" +
				"use.mp:" + use_mp +
				", vqs[" + qualities + "]" +
				", vq:" + video_quality +
				", v.len.lim.s[" + videoLengthLimitS + "]" +
				", v.len.lim:" + video_length_limit +
				", tag.auto.s[" + tagAutoS + "]" +
				", tag.auto:" + tag_auto +
				", show.dbm.s[" + showDbmS + "]" +
				", show.dbm:" + show_dbm +
				", video.prom[" + videoPromo + "]" +
				", tag.text.len.max.s[" + tagTextLengthMaxS + "]" +
				", tag.text.len.max:" + tag_text_length_max +
				", show.findimb.s[" + showFindimbS + "]" +
				", show.findimb:" + show_findimb +

				"}";
	}



	/**
	 * Compares all fourteen fields: strings with CommonUtils.equalsNullSafe, and the enum and
	 * primitives by ==.
	 */
	@Override
	public boolean equals(Object object) {
		if(object == this) return true;
			if (object != null && object instanceof AppFeatures) {
				AppFeatures that = (AppFeatures)object;
				if (this.use_mp != that.use_mp) return false;
				if (!CommonUtils.equalsNullSafe(this.qualities,that.qualities)) return false;
				if (this.video_quality != that.video_quality) return false;
				if (!CommonUtils.equalsNullSafe(this.videoLengthLimitS,that.videoLengthLimitS)) return false;
				if (this.video_length_limit != that.video_length_limit) return false;
				if (!CommonUtils.equalsNullSafe(this.tagAutoS,that.tagAutoS)) return false;
				if (this.tag_auto != that.tag_auto) return false;
				if (!CommonUtils.equalsNullSafe(this.showDbmS,that.showDbmS)) return false;
				if (this.show_dbm != that.show_dbm) return false;
				if (!CommonUtils.equalsNullSafe(this.videoPromo,that.videoPromo)) return false;
				if (!CommonUtils.equalsNullSafe(this.tagTextLengthMaxS,that.tagTextLengthMaxS)) return false;
				if (this.tag_text_length_max != that.tag_text_length_max) return false;
				if (!CommonUtils.equalsNullSafe(this.showFindimbS,that.showFindimbS)) return false;
				if (this.show_findimb != that.show_findimb) return false;

				return true;
			}
			return false;
	}

	/**
	 * Hashes the same fields as equals, so equal objects hash alike. video_quality adds
	 * ordinal()+1 rather than its identity-based hashCode, so the value is the same in every run,
	 * and a null quality (0) differs from the first constant (1).
	 */
	@Override
	public int hashCode() {
		int result = use_mp ? 1 : 0;
		result = 31 * result + (qualities != null ? qualities.hashCode() : 0);
		result = 31 * result + (video_quality != null ? video_quality.ordinal() + 1 : 0);
		result = 31 * result + (videoLengthLimitS != null ? videoLengthLimitS.hashCode() : 0);
		result = 31 * result + video_length_limit;
		result = 31 * result + (tagAutoS != null ? tagAutoS.hashCode() : 0);
		result = 31 * result + tag_auto;
		result = 31 * result + (showDbmS != null ? showDbmS.hashCode() : 0);
		result = 31 * result + (show_dbm ? 1 : 0);
		result = 31 * result + (videoPromo != null ? videoPromo.hashCode() : 0);
		result = 31 * result + (tagTextLengthMaxS != null ? tagTextLengthMaxS.hashCode() : 0);
		result = 31 * result + tag_text_length_max;
		result = 31 * result + (showFindimbS != null ? showFindimbS.hashCode() : 0);
		result = 31 * result + (show_findimb ? 1 : 0);
		return result;
	}
	// Bit mask of the fields that differ; a null argument is compared against the defaults.
	public long diffMask(AppFeatures object) {
		// Bits: use_mp 1, qualities 2, video_quality 4, videoLengthLimitS 8, video_length_limit
		// 0x10, tagAutoS 0x20, tag_auto 0x40, showDbmS 0x80, show_dbm 0x100, videoPromo 0x200,
		// tag_text_length_max 0x400, tagTextLengthMaxS 0x800, showFindimbS 0x1000, show_findimb
		// 0x2000. For example, differing only in tag_auto and show_dbm gives 0x140.
		long mask = 0;
		if (object == this) return mask;
			if (object != null) {
				AppFeatures that = (AppFeatures)object;
				if (this.use_mp != that.use_mp) mask  |=  1L;
				if (!CommonUtils.equalsNullSafe(this.qualities,that.qualities)) mask  |=  2L;
				if (this.video_quality != that.video_quality) mask  |=  4L;
				if (!CommonUtils.equalsNullSafe(this.videoLengthLimitS,that.videoLengthLimitS)) mask  |=  8L;
				if (this.video_length_limit != that.video_length_limit) mask  |=  0x10L;
				if (!CommonUtils.equalsNullSafe(this.tagAutoS,that.tagAutoS)) mask  |=  0x20L;
				if (this.tag_auto != that.tag_auto) mask  |=  0x40L;
				if (!CommonUtils.equalsNullSafe(this.showDbmS,that.showDbmS)) mask  |=  0x80L;
				if (this.show_dbm != that.show_dbm) mask  |=  0x100L;
				if (!CommonUtils.equalsNullSafe(this.videoPromo,that.videoPromo)) mask  |=  0x200L;
				if (!CommonUtils.equalsNullSafe(this.tagTextLengthMaxS,that.tagTextLengthMaxS)) mask  |=  0x800L;
				if (this.tag_text_length_max != that.tag_text_length_max) mask  |=  0x400L;
				if (!CommonUtils.equalsNullSafe(this.showFindimbS,that.showFindimbS)) mask  |=  0x1000L;
				if (this.show_findimb != that.show_findimb) mask  |=  0x2000L;
			} else {
				// Against the defaults, a string counts as changed only when non-empty, so both
				// null and an empty string match the default null.
				if (this.use_mp) mask  |=  1L;
				if (!CommonUtils.isEmpty(this.qualities)) mask  |=  2L;
				if (this.video_quality != DEFAULT_VIDEO_QUALITY) mask  |=  4L;
				if (!CommonUtils.isEmpty(this.videoLengthLimitS)) mask  |=  8L;
				if (this.video_length_limit != 30) mask  |=  0x10L;
				if (!CommonUtils.isEmpty(this.tagAutoS)) mask  |=  0x20L;
				if (this.tag_auto != 2) mask  |=  0x40L;
				if (!CommonUtils.isEmpty(this.showDbmS)) mask  |=  0x80L;
				if (this.show_dbm) mask  |=  0x100L;
				if (!CommonUtils.isEmpty(this.videoPromo)) mask  |=  0x200L;
				if (!CommonUtils.isEmpty(this.tagTextLengthMaxS)) mask  |=  0x800L;
				if (tag_text_length_max != 2000) mask  |=  0x400L;
				if (!CommonUtils.isEmpty(this.showFindimbS)) mask  |=  0x1000L;
				if (this.show_findimb) mask  |=  0x2000L;
			}

		return mask;
	}

	@Override
	public boolean accepts(Logger logger) {
		return acceptsAtLevel(logger,0);
	}

	/**
	 * The level is not read. The checks are a non-null quality, a video_length_limit above zero,
	 * and a tag_auto from 0 to 4 inclusive, so 5 or -1 fails.
	 */
	@Override
	public boolean acceptsAtLevel(Logger logger, int level) {
		if(video_quality == null) {
			if(logger != null) logger.debug("TLAppFeatures::isValidWithOptions: no vq: " + this);
			return false;
		}
		if(video_length_limit <= 0) {
			if(logger != null) logger.debug("TLAppFeatures::isValidWithOptions: invalid v.len.lim: " + this);
			return false;
		}
		if(tag_auto < 0 || tag_auto > 4) {
			if(logger != null) logger.debug("TLAppFeatures::isValidWithOptions: invalid tag.auto: " + this);
			return false;
		}

		return true;
	}

	/**
	 * Strings are copied by reference. A null source resets every field to the initializer
	 * defaults, and copying from itself does nothing.
	 */
	public void copyFrom(AppFeatures objectToCopy) {
		if(objectToCopy == this) return;
		if(objectToCopy == null) {
			this.use_mp = false;
			this.qualities = null;
			this.video_quality = DEFAULT_VIDEO_QUALITY;
			this.videoLengthLimitS = null;
			this.video_length_limit = 30;
			this.tagAutoS = null;
			this.tag_auto = 2;
			this.showDbmS = null;
			this.show_dbm = false;
			this.videoPromo = null;
			this.tagTextLengthMaxS = null;
			this.tag_text_length_max = 2000;
			this.showFindimbS = null;
			this.show_findimb = false;
			return;
		}
		this.use_mp = objectToCopy.use_mp;
		this.qualities = objectToCopy.qualities;
		this.video_quality = objectToCopy.video_quality;
		this.videoLengthLimitS = objectToCopy.videoLengthLimitS;
		this.video_length_limit = objectToCopy.video_length_limit;
		this.tagAutoS = objectToCopy.tagAutoS;
		this.tag_auto = objectToCopy.tag_auto;
		this.showDbmS = objectToCopy.showDbmS;
		this.show_dbm = objectToCopy.show_dbm;
		this.videoPromo = objectToCopy.videoPromo;
		this.tagTextLengthMaxS = objectToCopy.tagTextLengthMaxS;
		this.tag_text_length_max = objectToCopy.tag_text_length_max;
		this.showFindimbS = objectToCopy.showFindimbS;
		this.show_findimb = objectToCopy.show_findimb;
	}
}
