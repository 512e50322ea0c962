/*
 * Mutable snapshot of one scene upload: uuid, whether it has content, a SceneUploadState, and
 * progress for the main part and the content part. The copy constructor and copyFrom duplicate
 * every field. matches compares field by field and can leave out the uuid, and equals and hashCode
 * build on it.
 */
package com.raldator.android.data;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.ItemMatcher;

/**
 * Contains information about a scene upload progress.
 */
public class SceneUploadInfo implements ItemMatcher {
	public String uuid;
	public boolean hasContent;
	public SceneUploadState state = SceneUploadState.RUNNING;

	public float mainProgress;
	public float contentProgress;
	public boolean isOnMain;

	public SceneUploadInfo() {}

	/**
	 * A null source leaves the field defaults in place, with state RUNNING and everything else
	 * zero, false or null.
	 */
	public SceneUploadInfo(final SceneUploadInfo that) {
		if (that != null) {
			uuid = that.uuid;
			hasContent = that.hasContent;
			state = that.state;

			mainProgress = that.mainProgress;
			contentProgress = that.contentProgress;
			isOnMain = that.isOnMain;
		}
	}

	@Override
	public String toString() {
		return (""
			+ "{"
			+ "uuid["
			+ uuid
			+ "], has.c:"
			+ hasContent
			+ ", st:"
			+ state
			+ ", p.main:"
			+ mainProgress
			+ ", p.content:"
			+ contentProgress
			+ ", on.m:"
			+ isOnMain
			+ ""
			+ "}");
	}

	/**
	 * Equality includes uuid, because flags 0 keeps the uuid comparison.
	 */
	@Override
	public boolean equals(final Object that) {
		return (matches(that, 0));
	}

	@Override
	public int hashCode() {
		int result = (uuid == null) ? 0 : uuid.hashCode();
		result = 31 * result + (hasContent ? 1 : 0);
		result = 31 * result + ((state == null) ? 0 : state.ordinal() + 1);
		result = 31 * result + ((mainProgress == 0.0f) ? 0 : Float.floatToIntBits(mainProgress));
		result = 31 * result + ((contentProgress == 0.0f) ? 0 : Float.floatToIntBits(contentProgress));
		result = 31 * result + (isOnMain ? 1 : 0);
		return result;
	}

	@Override
	public boolean matches(final Object that, final int flags) {
		final SceneUploadInfo info;

		if (this == that) {
			return (true);
		}

		if (!(that instanceof SceneUploadInfo)) {
			return (false);
		}

		info = (SceneUploadInfo) that;
		// flag bit 1 skips the uuid comparison
		if (((flags & 1) == 0) &&
			!CommonUtils.equalsNullSafe(uuid, info.uuid)) {
			return (false);
		}

		if (hasContent != info.hasContent) {
			return (false);
		}
		if (state != info.state) {
			return (false);
		}
		if (mainProgress != info.mainProgress) {
			return (false);
		}
		if (contentProgress != info.contentProgress) {
			return (false);
		}
		if (isOnMain != info.isOnMain) {
			return (false);
		}

		return (true);
	}

	/**
	 * Copying from itself is skipped. A null source resets every field to the same defaults the
	 * field initializers give.
	 */
	public void copyFrom(final SceneUploadInfo that) {
		if (that != this) {
			if (that != null) {
				uuid = that.uuid;
				hasContent = that.hasContent;
				state = that.state;

				mainProgress = that.mainProgress;
				contentProgress = that.contentProgress;
				isOnMain = that.isOnMain;
			} else {
				uuid = null;
				hasContent = false;
				state = SceneUploadState.RUNNING;

				mainProgress = 0.0f;
				contentProgress = 0.0f;
				isOnMain = false;
			}
		}
	}
}
