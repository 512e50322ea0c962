/*
 * Tests whether an item, given its position in a sequence, meets a condition.
 */
package com.raldator.common.root;

public interface ItemMatcher {

	public abstract boolean matches(Object item, int index);
}
