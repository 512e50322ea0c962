/*
 * Lets an object report its own size to CommonUtils.estimateSize.
 */
package com.raldator.common.root;

public interface Sizeable {
	public abstract int size();
}
