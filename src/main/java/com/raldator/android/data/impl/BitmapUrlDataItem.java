/*
 * Writes the response bytes described by a ResourceMeta and ResponseData into the file store, then
 * reports to the owning item; success requires a non-null task result whose value is SUCCESS.
 */
package com.raldator.android.data.impl;

import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.files.FileCache;
import com.raldator.common.http.ResponseData;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.TLRequestCompletion;

class BitmapUrlDataItem extends ByteWriteTask {
	final AbstractDataItem owner;

	BitmapUrlDataItem(AbstractDataItem owner, FileCache store, ResourceMeta meta, ResponseData data) {
		super(store, meta, data);
		this.owner = owner;
	}

	@Override
	protected void onPostExecute(TaskResult taskResult) {
		boolean success = (taskResult != null) && (taskResult.value == TLRequestCompletion.SUCCESS);
		owner.onWritingCacheCompleted(success);
	}
}
