package com.raldator.android.data.impl.sync;

import com.raldator.android.common.protocol.TLAAccount;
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
			SyncManagerImpl.ByteSource tempIn, LocalScene scene, TLAAccount account,
			boolean uploadAllowed, TLVideoQuality quality, long maxLengthMillis,
			int maxRetries
	) {
		super(data, syncHost, tempIn, scene, account, uploadAllowed, quality, maxLengthMillis, maxRetries);
		this.owner = owner;
	}
	/** Delegates to {@link #startUpload(Void...)}. */
	@Override
	protected void onProgressUpdate(Void... params) {
		startUpload((Void[])params);
	}
	/** Inform the parent the underlying task has completed. */
	@Override
	protected void onPostExecute(TaskResult result) {
		owner.onTaskCompleted(scene,
			accessToken,
			result != null && result.value != null ? ((Integer)result.value).intValue() : 0,
			result == null || result.value == null,
			isAborted(),
			isCancelled()
		);
	}
	/**
	 * Refreshes the scene's upload status in the config.
	 * @param empty the required empty argument
	 */
	protected void startUpload(Void... empty) {
		// This progress step only refreshes the scene's upload status; the owner's onTaskCompleted
		// decides what follows.
		owner.context.config.refreshSceneUpload(scene.uuid);
	}
}
