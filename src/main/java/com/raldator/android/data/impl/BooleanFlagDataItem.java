/*
 * Writes a serializable response to the file store, forwarding omitWrite to SerializableWriteTask,
 * then reports success to the owning item only when the task result is non-null and equals
 * SUCCESS.
 */
package com.raldator.android.data.impl;

import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.files.FileCache;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;

class BooleanFlagDataItem extends SerializableWriteTask {
	final AbstractDataItem owner;

	BooleanFlagDataItem(AbstractDataItem owner, FileCache store, Response value, boolean omitWrite) {
		super(store, value, omitWrite);
		this.owner = owner;
	}

	@Override
	protected void onPostExecute(TaskResult taskResult) {
		boolean success = (taskResult != null) && (taskResult.value == TLRequestCompletion.SUCCESS);
		owner.onWritingCacheCompleted(success);
	}
}
