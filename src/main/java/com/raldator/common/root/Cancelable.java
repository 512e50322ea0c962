package com.raldator.common.root;

/**
 * Work that can be stopped before it completes.
 */
public interface Cancelable {
	/**
	 * The interface sets no rule for a call made after completion.
	 */
	void cancel();
}
