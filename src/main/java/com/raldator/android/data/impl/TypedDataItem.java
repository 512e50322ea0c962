/*
 * Reads a serialized value by key from the file store, with a default value for the read task. It
 * casts the Response to the requested type and passes it to the owning item's onRequestCompleted
 * as SUCCESS, even when the task result is null.
 */
package com.raldator.android.data.impl;

import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.files.FileCache;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;

import java.io.Serializable;

class TypedDataItem extends FileCacheReadTask {
	final AbstractDataItem owner;
	final Class type;

	TypedDataItem(AbstractDataItem owner, FileCache store, String key, Serializable defaultValue, Class responseType) {
		super(store, key, defaultValue);
		this.owner = owner;
		this.type = responseType;
	}

	@Override
	protected void onPostExecute(TaskResult taskResult) {
		Response<Serializable> origValue = (taskResult != null) ? (Response<Serializable>)taskResult.value : null;
		Response castValue = Response.castTo(type, origValue);
		owner.onRequestCompleted(TLRequestCompletion.SUCCESS, castValue, null);
	}
}
