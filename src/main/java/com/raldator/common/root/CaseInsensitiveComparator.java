/*
 * Orders strings without regard to case and puts null before any non-null string; compare casts
 * both arguments to String.
 */
package com.raldator.common.root;

import java.util.Comparator;

final class CaseInsensitiveComparator implements Comparator {

	public int compareNullsFirst(String s1, String s2) {
		return s1 == s2 ? 0 : s1 != null ? s2 != null ? s1
				.compareToIgnoreCase(s2) : 1 : -1;
	}

	public int compare(Object x0, Object x1) {
		return compareNullsFirst((String) x0, (String) x1);
	}

}
