package com.raldator.common.root;

/**
 * Work that runs from start() until it is canceled.
 */
public interface RequestObserver {
	/**
	 * The interface sets no rule for calling start() twice.
	 */
	void start();
}
