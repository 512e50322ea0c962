package com.raldator.common.root;

/**
 * What a data request gives back at once: the data it already has, possibly null, and the
 * pending request, whose run() unsubscribes its handler; null when nothing is pending.
 */
public class LoadResult {

	public Response response;
	/**
	 * Check for null before run(): null means nothing is pending.
	 */
	public Action request;

	public LoadResult(Response response, Action request) {
		this.response = response;
		this.request = request;
	}
}
