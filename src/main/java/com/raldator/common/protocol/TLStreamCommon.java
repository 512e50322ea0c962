package com.raldator.common.protocol;

/**
 * Common stream types.
 */
public enum TLStreamCommon {
	/** Personally interesting. */
	INTERESTING,
	
	/** Hot-today items. */
	HOT_TODAY,
	
	/** Hot-week items. */
	HOT_THIS_WEEK;
	
	/**
	 * The constants carry no codes, so callers depend on their names or order.
	 */
	public static final long serialVersionUID = 1l;
}
