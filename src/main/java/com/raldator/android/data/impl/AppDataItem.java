/*
 * Data item with no default reader that loads its content only from the local file store, by
 * starting a ResultForwarder file task for its key on the file cache executor and returning that
 * task as the running action.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Action;
import com.raldator.common.root.TLDataItemImpl;

public class AppDataItem extends TLDataItemImpl {

	private TLAApplication application;

	public AppDataItem(String key, TLAApplication app) {
		super(key, 0, app.getDataProvider().getSyncState(), TLALogger.getLogger());
		this.application = app;
		this.name = key;
	}

	@Override
	protected Action createDefaultReader() {
		// Returning null means this item has no default reader.
		return null;
	}

	@Override
	protected Action createCacheReader() {

		FileCacheBitmapTask fileTask = new ResultForwarder(this,
				application.getDataProvider().getFileStore(), key);
		fileTask.execute(DataProviderImpl.fileCacheExecutor);
		return fileTask;
	}
}
