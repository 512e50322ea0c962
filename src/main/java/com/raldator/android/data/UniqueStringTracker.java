/*
 * Counts every non-empty string offered, duplicates included, and keeps the distinct values in a
 * set that is created on first use. addUnique returns true only the first time a value is seen,
 * and reset clears all fields, including the set.
 */
package com.raldator.android.data;

import com.raldator.common.root.CommonUtils;

import java.util.HashSet;

/**
 * Tracks unique strings.
 */
public class UniqueStringTracker {
	public HashSet seen;
	public int count;
	public long timestamp;
	public boolean flag;
	public String lastValue;

	public void reset() {
		this.lastValue = null;
		this.flag = false;
		this.timestamp = 0L;
		this.count = 0;
		this.seen = null;
	}

	public boolean addUnique(final String value) {
		if (!CommonUtils.isEmpty(value)) {
			count++;

			if (seen == null) {
				seen = new HashSet();
			}
			if (seen.add(value)) {
				return (true);
			}
		}

		return (false);
	}
}
