/*
 * Estimates an object's size when it is neither a String nor Sizeable.
 */
package com.raldator.common.root;

public interface SizeEstimator {
	public int estimate(Object object);
}
