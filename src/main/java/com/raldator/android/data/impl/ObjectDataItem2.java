/*
 * Reads a cached bitmap by key from the file store and hands it to the owning item as a generic
 * Response, always reporting SUCCESS to onRequestCompleted, even when the task result is null.
 */
package com.raldator.android.data.impl;

import android.graphics.Bitmap;

import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.files.FileCache;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;

class ObjectDataItem2 extends FileCacheBitmapTask {
	final AbstractDataItem owner;

	ObjectDataItem2(AbstractDataItem owner, FileCache store, String key) {
		super(store, key);
		this.owner = owner;
	}

	@Override
	protected void onPostExecute(TaskResult taskResult) {
		Response<Bitmap> origValue = (taskResult != null) ? (Response<Bitmap>) taskResult.value : null;
		Response castValue = Response.castTo(Object.class, origValue);
		owner.onRequestCompleted(TLRequestCompletion.SUCCESS, castValue, null);
	}
}
