/*
 * A callback with no arguments and no result, run only for its side effects.
 */
package com.raldator.common.root;

public interface Action {
	public void run();
}
