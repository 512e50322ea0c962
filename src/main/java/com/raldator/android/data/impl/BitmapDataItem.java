/*
 * Writes a bitmap response into the file store and tells the owning item whether the write
 * succeeded; a null task result counts as failure.
 */
package com.raldator.android.data.impl;

import android.graphics.Bitmap;

import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.files.FileCache;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;

class BitmapDataItem extends BitmapWriteTask {
	final AbstractDataItem owner;

	BitmapDataItem(AbstractDataItem owner, FileCache store, Response<Bitmap> value) {
		super(store, value);
		this.owner = owner;
	}

	@Override
	protected void onPostExecute(TaskResult taskResult) {
		boolean success = (taskResult != null) && (taskResult.value == TLRequestCompletion.SUCCESS);
		owner.onWritingCacheCompleted(success);
	}
}
