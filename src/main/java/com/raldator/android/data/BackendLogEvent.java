/*
 * Holds one log event in public fields and, as a LevelFilter, accepts it at any level only when a
 * type is set. Type maps each event kind to a short code and back.
 */
package com.raldator.android.data;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.Logger;

public class BackendLogEvent
	implements LevelFilter
{
	public enum Type {
		SCENE_VIEW("sv"),
		SCENE_HOVER("sh"),
		TAG_HOVER("th"),
		TAG_CLICK("tc"),
		TAG_HOVER_END("the"), // End of a hover over a scene tag
		;

		public final String mCode;

		private Type(String code) {
			mCode = code;
		}

		/**
		 * Linear scan over the codes; a null, empty or unknown code gives null.
		 */
		public static Type fromCode(String code) {
			if (CommonUtils.isEmpty(code)) {
				return null;
			}

			for (Type value : Type.values()) {
				if (code.equals(value.mCode)) {
					return value;
				}
			}

			return null;
		}
	}

	/**
	 * Wall-clock milliseconds since the epoch.
	 */
	public static long now() {
		return System.currentTimeMillis();
	}

	@Override
	public String toString() {
		return "{"
					 + "t:" + type
					 + ", s[" + sceneId + "]"
					 + ", t[" + targetId + "]"
					 + ", c[" + content + "]"
					 + ", d:" + durationMs + "ms"
					 + ", dw:" + dwelled
					 + ", ts:" + timestamp;
	}

	@Override
	public boolean accepts(Logger logger) {
		return acceptsAtLevel(logger, 0);
	}

	@Override
	public boolean acceptsAtLevel(Logger logger, int level) {
		// The level is ignored; a missing type rejects the event and is reported through the given
		// logger when one is passed.
		boolean valid = false;

		if (null == type) {
			if (null != logger) {
				logger.debug("BackendLogEvent::isValidWithOptions: no type: " + this);
			}
		} else {
			valid = true;
		}

		return valid;
	}

	public Type type;
	public String sceneId;
	public String targetId;
	public boolean dwelled;
	public String content;
	public long durationMs;
	public long timestamp;
}
