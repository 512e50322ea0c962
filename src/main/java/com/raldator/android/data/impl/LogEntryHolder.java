/*
 * Pairs a new backend log event with a mutable timestamp and count.
 */
package com.raldator.android.data.impl;

import com.raldator.android.data.BackendLogEvent;

public class LogEntryHolder
{
	public final BackendLogEvent event;

	public long timestamp;

	public int count;


	public LogEntryHolder()
	{
		event = new BackendLogEvent();
	}
}
