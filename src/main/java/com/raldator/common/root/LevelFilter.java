/*
 * A log filter that also decides by a numeric level for a given logger.
 */
package com.raldator.common.root;

public interface LevelFilter extends LogFilter {

	public abstract boolean acceptsAtLevel(Logger logi, int level);
}
