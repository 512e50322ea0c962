/*
 * Delivers a typed response together with its request completion object.
 */
package com.raldator.common.root;

public interface Sender<T> {

	void send(TLRequestCompletion tlrequestcompletion, Response<T> response);
}
