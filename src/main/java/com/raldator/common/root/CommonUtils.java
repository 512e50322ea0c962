/*
 * Static helpers used across the package for null-tolerant equality and emptiness checks, logger
 * filter checks, indexing list items by a derived key, size estimation and bracketed printing of
 * collections. Most of them take null as an ordinary input and return a neutral result instead of
 * failing.
 */
package com.raldator.common.root;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommonUtils {
	/**
	 * Derives the map key for an item in indexBy; returning null makes indexBy leave that item
	 * out.
	 */
	public static interface KeyExtractor {
		public Object extract(Object o);
	}

	public static final Comparator CASE_INSENSITIVE_ORDER = new CaseInsensitiveComparator();

	public static boolean equalsNullSafe(Object o1, Object o2) {
		return o1 == o2 || o1 != null && o1.equals(o2);
	}

	public static boolean matchesItem(ItemMatcher matcher, Object item,
			int index) {
		// True when both are the same reference, including both null; otherwise a null matcher
		// never matches.
		return matcher == item || matcher != null && matcher.matches(item, index);
	}

	public static boolean isEmpty(String string) {
		return string == null || string.isEmpty();
	}

	/** Two URLs match when both are non-empty and the same. */
	public static boolean matchesUrl(String url1, String url2) {
		return !isEmpty(url1) && url1.equals(url2);
	}

	public static String nullIfEmpty(String s) {
		return isEmpty(s) ? null : s;
	}

	public static String emptyIfNull(String s) {
		return isEmpty(s) ? "" : s;
	}

	/**
	 * Keeps the first len characters, e.g. truncate("abcdef", 3) gives "abc"; null, empty or
	 * shorter strings come back unchanged.
	 */
	public static String truncate(String s, int len) {
		return !isEmpty(s) && s.length() > len ? s.substring(0, len) : s;
	}

	public static boolean isEmpty(Collection collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Map map) {
		return map == null || map.isEmpty();
	}

	public static boolean acceptsAtLevel(LevelFilter filter, Logger log, int level) {
		return filter != null && filter.acceptsAtLevel(log, level);
	}

	/**
	 * A null collection yields false and an empty one true; every element must be a LevelFilter
	 * that accepts, and a null element counts as refusing.
	 */
	public static boolean acceptsAllAtLevel(Collection filters, Logger log,
			int level) {
		if (filters != null)
			for (Iterator iterator = filters.iterator(); iterator.hasNext();) {
				LevelFilter filter = (LevelFilter) iterator.next();
				if (!acceptsAtLevel(filter, log, level))
					return false;
			}
		else
			return false;
		return true;
	}

	/**
	 * Builds an insertion-ordered map from key to item and needs an extractor whenever the list
	 * has items; when two items share a key the later item wins while the key keeps its first
	 * position, e.g. [a1, b, a2] keyed by letter gives {a=a2, b=b}.
	 */
	public static LinkedHashMap indexBy(List itemKeys, KeyExtractor keyExtractor) {
		int n = itemKeys != null ? itemKeys.size() : 0;
		LinkedHashMap map = new LinkedHashMap(n);
		if (itemKeys != null) {
			for (Iterator iterator = itemKeys.iterator(); iterator.hasNext();) {
				Object item = iterator.next();
				Object key = keyExtractor.extract(item);
				if (key != null)
					map.put(key, item);
			}
		}
		return map;
	}

	/**
	 * Strings count two bytes per character ("abc" gives 6), Sizeable objects report their own
	 * size, anything else goes to the estimator, and -1 means the size is unknown.
	 */
	public static int estimateSize(Object o, SizeEstimator estimator) {

		int n;
		if (o == null)
			n = 0;
		else if (o instanceof String)
			n = ((String) o).length() * 2;
		else if (o instanceof Sizeable)
			n = ((Sizeable) o).size();
		else if (estimator != null)
			n = estimator.estimate(o);
		else
			n = -1;

		return n;
	}

	/**
	 * Joins the items' toString values with ", " inside brackets, e.g. [1, 2]; a null collection
	 * prints as null.
	 */
	public static String toDebugString(Collection items) {
		StringBuilder sb = new StringBuilder();
		if (items == null) {
			sb.append(items);
		} else {
			sb.append("[");
			boolean first = true;
			for (Iterator iterator = items.iterator(); iterator.hasNext();) {
				Object item = iterator.next();
				if (first) {
					first = false;
				} else {
					sb.append(", ");
				}
				sb.append(item);
			}
			sb.append("]");
		}
		return sb.toString();
	}

	public static String toDescribedString(Collection collection) {
		StringBuilder sb = new StringBuilder();
		if (collection == null) {
			sb.append(collection);
		} else {
			sb.append("[");
			boolean first = true;
			for (Iterator iterator = collection.iterator(); iterator.hasNext();) {
				Object o = iterator.next();
				if (first) {
					first = false;
				} else {
					sb.append(", ");
				}
				sb.append(describe(o));
			}

			sb.append("]");
		}
		return sb.toString();
	}

	public static String describe(Object o) {
		return o == null ? "null" : o instanceof Describable ? ((Describable) o)
				.describe() : o.toString();
	}
}
