package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Scope.
 */
public enum TLScope {
	/** Tags. */
	TAGS("tags"),
	
	/** Permissions. */
	PERMISSIONS("permissions"),
	
	/** Organization. */
	ORGANIZATION("organization");
	
	public static final long serialVersionUID = 1l;

	public final String mCode;
	
	/**
	 * Constructs.
	 * @param code scope code
	 */
	TLScope(String code) {
		this.mCode = code;
	}

	/**
	 * Creates a bitmask out of scopes.
	 * @param scopes item scope
	 * @return scope bitmask
	 */
	public static int toBitmask(TLScope... scopes) {
		return scopes == null ? 0 : toBitmask(Arrays.asList(scopes));
	}

	/**
	 * Creates a bitmask out of scopes.
	 * @param scopes item scope
	 * @return scope bitmask
	 */
	public static int toBitmask(List scopes) {
		if (CommonUtils.isEmpty(scopes)) {
			return 0;
		}

		int f = 0;
		for (Iterator i = scopes.iterator(); i.hasNext();) {
			TLScope s = (TLScope)i.next();
			// Each scope takes the bit of its ordinal, so reordering the constants changes every
			// stored mask: TAGS and ORGANIZATION give 1 | 4 = 5.
			f |= (1 << s.ordinal());
		}

		return f;
	}

	/**
	 * Creates a mask description.
	 * @param flags flags bitmask
	 * @param zeroAsEmptyString return an empty string instead of null when no scope is set
	 * @return v-list as text
	 */
	public static String maskToString(int flags, boolean zeroAsEmptyString) {
		if (flags == 0) {
			// With no bits set the result is null unless an empty string is asked for.
			return zeroAsEmptyString ? "" : null;
		}
		
		StringBuilder sb = null;
		
		TLScope[] items = TLScope.values();
		for (int i = 0; i < items.length; ++i) {
			if ((flags & (1 << items[i].ordinal())) == 0) {
				continue;
			}
			
			if (sb == null) {
				sb = new StringBuilder();
			}
			else {
				sb.append(',');
			}
			sb.append(items[i].mCode);
		}

		// Bits that match no scope are ignored, so a mask of only unknown bits behaves like zero.
		return sb != null ? sb.toString() : zeroAsEmptyString ? "" : null;
	}
}
