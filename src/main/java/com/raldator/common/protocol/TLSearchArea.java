package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * Search area.
 */
public enum TLSearchArea {
	/** Search everywhere. */
	GLOBAL(null),
	
	/** Search only inside user environment. */
	OWN("me");
	
	public static final long serialVersionUID = 1l;
	
	public final String mCode;
	
	TLSearchArea(String code) {
		this.mCode = code;
	}
	
	/**
	 * Returns enum code.
	 * @param obj enum.
	 * @return code, or null, if the enum is null.
	 */
	public static String getCode(TLSearchArea obj) {
		return obj != null ? obj.mCode : null;
	}

	/**
	 * Creates a bitmask out of areas.
	 * @param areas areas
	 * @return areas bitmask
	 */
	public static int toBitmask(TLSearchArea... areas) {
		return areas == null ? 0 : toBitmask(Arrays.asList(areas));
	}

	/**
	 * Creates a bitmask out of areas.
	 * @param areas areas
	 * @return areas bitmask
	 */
	public static int toBitmask(Collection areas) {
		if (CommonUtils.isEmpty(areas)) {
			return 0;
		}

		int b = 0;
		for (Iterator i = areas.iterator(); i.hasNext();) {
			TLSearchArea area = (TLSearchArea)i.next();
			// Bits follow the ordinal: GLOBAL is 1 and OWN is 2, so both give 3.
			b |= (1 << area.ordinal());
		}

		return b;
	}

	/**
	 * Creates a set of areas out of a bitmask. 
	 * @param areasBitmask areas bitmask
	 * @return a set of areas, never null
	 */
	public static ArrayList fromBitmask(int areasBitmask) {
		ArrayList l = new ArrayList();

		TLSearchArea[] values = TLSearchArea.values();
		for (int i = 0; i < values.length; ++i) {
			// Bits beyond the declared areas are ignored.
			if ((areasBitmask & (1 << values[i].ordinal())) != 0) {
				l.add(values[i]);
			}
		}

		return l;
	}
}
