package com.raldator.android.data.impl.sync;

import com.raldator.android.common.protocol.TLAccount;
import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.LocalScene;
import com.raldator.android.data.impl.DataProviderImpl;
import com.raldator.android.data.impl.LocalSceneSyncUploadTask;
import com.raldator.android.data.impl.SyncManagerImpl;
import com.raldator.common.protocol.TLVideoQuality;

/**
 * Perform an upload.
 */
class UploadTask extends LocalSceneSyncUploadTask {
	/** The synchronization property we belong to. */
	final SyncPropertyQueueUpload owner;
	/**
	 * Construct the task with the parameters.
	 * @param owner the owner synchronization property
	 * @param data the data provider
	 * @param syncHost the sync host
	 * @param tempIn the temp input buffers
	 * @param scene the scene to upload
	 * @param account the current account to use
	 * @param uploadAllowed is uploading allowed?
	 * @param quality the video quality
	 * @param maxLengthMillis the maximum allowed stream length in milliseconds
	 * @param maxRetries the maximum retries
	 */
	UploadTask(SyncPropertyQueueUpload owner, DataProviderImpl data, SyncManagerImpl.SyncHost syncHost,
			SyncManagerImpl.ByteSource tempIn, LocalScene scene, TLAccount account,
			boolean uploadAllowed, TLVideoQuality quality, long maxLengthMillis,
			int maxRetries
	) {
		super(data, syncHost, tempIn, scene, account, uploadAllowed, quality, maxLengthMillis, maxRetries);
		this.owner = owner;
	}
	/** Delegates to {@link #startUpload(Void...)}. */
	@Override
	protected void doInBackground2(Object[] params) {
		startUpload((Void[])params);
	}
	/** Inform the parent the underlying task has completed. */
	@Override
	protected void onResult(TaskResult result) {
		owner.onTaskCompleted(scene,
			requestContext,
			result != null && result.value != null ? ((Integer)result.value).intValue() : 0,
			result == null || result.value == null,
			isAborted(),
			isCancelled()
		);
	}
	/**
	 * Marks the scene pending in the upload state.
	 * @param empty the required empty argument
	 */
	protected void startUpload(Void... empty) {
		// This upload step only marks the scene pending again; the owner's onTaskCompleted decides
		// what follows.
		owner.context.uploadState.markPending(scene.uuid);
	}
}
