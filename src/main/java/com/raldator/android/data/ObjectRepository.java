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
	 * Should be called when a scene is ready to upload. The scene is a LocalScene, not a general
	 * callback interface.
	 */
	public void notifySceneScheduledToUpload(final LocalScene scene);

	public boolean needToRefreshRemoteCache(final TLObjectBrief objectInfo);

	/**
	 * @return whether the repository is paused.
	 */
	public boolean isPaused();

	public void setPaused(final boolean paused);

	/**
	 * The scene list, upload data and scene edits report through the given sender and return a
	 * LoadResult instead of throwing.
	 */
	public LoadResult getUpstreamScenes(
			final TLObjectBrief objectInfo,
			final Sender progressSender);

	public LoadResult editUpstreamScene(
			final TLObjectBrief objectInfo,
			final Sender progressSender);

	/**
	 * The scene brief is passed with the object, so a thumbnail may be resolved in the context of
	 * its scene.
	 */
	public LoadResult getUpstreamSceneThumbnail(
			final TLObjectBrief objectInfo,
			final TLObjectBrief sceneInfo,
			final TLThumbnailSize thumbNailSize,
			final Sender progressSender);

	public LoadResult getUpstreamSceneUploadData(
			final TLObjectBrief sourceInfo,
			final TLObjectBrief targetInfo,
			final Sender progressSender);

	public void resumeUpstreamScene(final TLObjectBrief objectInfo);

	public void removeUpstreamScene(final TLObjectBrief objectInfo);

	public void addEvent(final BackendLogEvent event);

	/**
	 * The remote uuid is given only for the target of the current user.
	 */
	public String getRemoteSceneUuid(
			final String sceneUuid,
			final TLApiTarget target);
}
