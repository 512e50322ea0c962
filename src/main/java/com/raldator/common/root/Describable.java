/*
 * Lets an object supply its own text to CommonUtils.describe instead of toString.
 */
package com.raldator.common.root;

public interface Describable {

	public abstract String describe();
}
