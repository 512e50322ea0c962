/*
 * An immutable pair of a string key and a string value.
 */
package com.raldator.common.root;

public class NameValue {
	public final String key, value;

	public NameValue(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
