package com.raldator.android.data;

import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLThumbnailSize;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Sender;

/**
 * Describes a repository of objects.
 */
public interface ObjectRepository {
	/**
	 * The listener is a LocalScene, not a general callback interface.
	 */
	public void setListener(final LocalScene listener);

	public boolean hasObject(final TLObjectBrief objectInfo);

	/**
	 * @return whether the repository is in offline mode.
	 */
	public boolean isOfflineMode();

	public void setOfflineMode(final boolean offlineMode);

	/**
	 * Upload, fetch and copy report progress through the given sender and return a LoadResult
	 * instead of throwing.
	 */
	public LoadResult uploadObject(
			final TLObjectBrief objectInfo,
			final Sender progressSender);

	public LoadResult fetchObject(
			final TLObjectBrief objectInfo,
			final Sender progressSender);

	/**
	 * The scene brief is passed with the object, so a thumbnail may be resolved in the context of
	 * its scene.
	 */
	public LoadResult fetchThumbnail(
			final TLObjectBrief objectInfo,
			final TLObjectBrief sceneInfo,
			final TLThumbnailSize thumbNailSize,
			final Sender progressSender);

	public LoadResult copyObject(
			final TLObjectBrief sourceInfo,
			final TLObjectBrief targetInfo,
			final Sender progressSender);

	public void cacheObject(final TLObjectBrief objectInfo);

	public void evictObject(final TLObjectBrief objectInfo);

	public void logEvent(final BackendLogEvent event);

	/**
	 * The URL depends on the target, so the same uuid can map to different addresses per API
	 * target.
	 */
	public String getSceneUrl(
			final String sceneUuid,
			final TLApiTarget target);
}
