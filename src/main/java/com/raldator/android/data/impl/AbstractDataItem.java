/*
 * Base for data items that keep their value in the application's file store. Each protected helper
 * builds one file-cache task for this item, starts it on DataProviderImpl.fileCacheExecutor and
 * returns it as the Action. The task later reports back to this item through onRequestCompleted or
 * onWritingCacheCompleted. Reads go through requestObject or completeIfIdle, and writes go through
 * requestObjectOrCached or requestBitmap; both write paths switch to pruneHandlers when
 * requestStatus is set. Subclasses pick which helper backs their cache reader and writer.
 */
package com.raldator.android.data.impl;

import android.graphics.Bitmap;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.AppConstants;
import com.raldator.android.common.root.TLALogger;
import com.raldator.common.http.ResponseData;
import com.raldator.common.root.Action;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLDataItemImpl;

import java.io.Serializable;

public abstract class AbstractDataItem extends TLDataItemImpl {
	protected final TLAApplication application;

	public AbstractDataItem(String key, int type, TLAApplication app) {
		this(key, type, app, true);
	}

	/**
	 * With listValue false the superclass gets null instead of the data provider's sync state; the
	 * three-argument constructor always passes true.
	 */
	public AbstractDataItem(String key, int type, TLAApplication app, boolean listValue) {
		super(key, type, (listValue? app.getDataProvider().getSyncState() : null), TLALogger.getLogger());
		this.application = app;
		this.name = key;
	}

	protected final Action requestObject(Class<?> responseType, Serializable defaultValue) {
		FileCacheReadTask task = new TypedDataItem(this, application.getDataProvider().getFileStore(), key, defaultValue, responseType);
		task.execute(DataProviderImpl.fileCacheExecutor);
		return task;
	}

	protected final Action pruneHandlers() {
		StatusDataItem item = new StatusDataItem(this, application.getDataProvider().getFileStore(), data.meta);
		item.execute(DataProviderImpl.fileCacheExecutor);
		return item;
	}

	protected final Action requestObjectOrCached(boolean requestStatus, Serializable payload) {
		if (requestStatus)
			return pruneHandlers();

		Response response = Response.castTo(Serializable.class, this.data);
		// This is an identity comparison, not equals, and its result is handed to the write task
		// as its omitWrite flag.
		boolean hasSameObject = Response.payloadOf(response) == payload;

		BooleanFlagDataItem task = new BooleanFlagDataItem(this, application.getDataProvider().getFileStore(), response, hasSameObject);
		task.execute(DataProviderImpl.fileCacheExecutor);
		return task;
	}

	protected final Action completeIfIdle() {
		ObjectDataItem2 item2 = new ObjectDataItem2(this, application.getDataProvider().getFileStore(), key);
		item2.execute(DataProviderImpl.fileCacheExecutor);
		return item2;
	}

	protected final Action requestBitmap(boolean requestStatus, Object payloadParam) {
		if (requestStatus)
			return pruneHandlers();

		Response response = Response.castTo(Bitmap.class, this.data);
		ResponseData data = (payloadParam instanceof ResponseData) ? (ResponseData)payloadParam : null;

		// Raw bytes from the URL data are written only when the payload is not the shared
		// EMPTY_BITMAP constant and payloadParam is a ResponseData; anything else, including a
		// null payloadParam, encodes the bitmap itself.
		if (response.payload != AppConstants.EMPTY_BITMAP  &&  data != null) {
			return requestBitmapFromUrl(data);
		} else {
			BitmapWriteTask task = new BitmapDataItem(this, application.getDataProvider().getFileStore(), response);
			task.execute(DataProviderImpl.fileCacheExecutor);
			return task;
		}
	}

	protected final Action requestBitmapFromUrl(ResponseData data) {
		BitmapUrlDataItem task = new BitmapUrlDataItem(this, application.getDataProvider().getFileStore(), this.data.meta, data);
		task.execute(DataProviderImpl.fileCacheExecutor);
		return task;
	}

}
