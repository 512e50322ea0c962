/*
 * Sink for log messages at four levels, where only error carries a throwable.
 */
package com.raldator.common.root;

public interface Logger {

	void error(String s, Throwable throwable);

	void debug(String s);

	void info(String s);

	void warn(String s);
}
