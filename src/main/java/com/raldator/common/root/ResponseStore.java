/*
 * Stores responses and looks one up again by a string.
 */
package com.raldator.common.root;

public interface ResponseStore {

	public abstract void put(Response msg);

	public abstract Response get(String s);

}
