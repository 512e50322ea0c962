/*
 * Decides whether output from a given logger is accepted.
 */
package com.raldator.common.root;

public interface LogFilter {

	public abstract boolean accepts(Logger logger);
}
