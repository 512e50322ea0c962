/*
 * Runs a cache-entry task for the owner's current resource metadata and reports to the owner
 * whether it finished with SUCCESS; a null task result is reported as failure.
 */
package com.raldator.android.data.impl;

import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.files.FileCache;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.TLRequestCompletion;

class StatusDataItem extends CacheEntryTask {
	final AbstractDataItem owner;

	StatusDataItem(AbstractDataItem owner, FileCache store, ResourceMeta meta) {
		super(store, meta);
		this.owner = owner;
	}

	@Override
	protected void onPostExecute(TaskResult taskResult) {
		boolean success = (taskResult != null) && (taskResult.value == TLRequestCompletion.SUCCESS);
		owner.onWritingCacheCompleted(success);
	}
}
