/*
 * Declares the operations on drafts: loading, saving, publishing and removing a LocalScene, and
 * creating content from a path or URI with its ContentSourceType, each given a Sender. The nested
 * classes pair an outcome Code with the created scene or content, as public fields that start as
 * null.
 */
package com.raldator.android.data;

import com.raldator.common.root.Action;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Sender;

public interface DraftManager
{
	/**
	 * Pairs an outcome code with the resulting scene.
	 */
	class DataCreateScene
	{
		public enum Code
		{
			SUCCEEDED,
			FAILED,
			GET_IMAGE,
			SAVE_IMAGE,
			SAVE_SCENE,
		}

		public Code code;
		public LocalScene scene;
	}

	/**
	 * Its toString prints both fields, with the content through LocalContent's own toString.
	 */
	class DataCreateContentImage
	{
		public enum Code
		{
			SUCCEEDED,
			FAILED,
			GET_IMAGE,
			SAVE_IMAGE,
			SAVE_CONTENT,
		}

		public Code code;
		public LocalContent content;

		@Override
		public String toString() {
			return "{" +
						 "code:" + code +
						 ", content:" + content +
						 "}";
		}
	}

	/**
	 * The same pairing for video content, with extra outcome codes for the URI, access and
	 * metadata checks.
	 */
	class DataCreateContentVideo
	{
		public enum Code
		{
			SUCCEEDED,
			FAILED,
			INVALID_URI, // The uri is malformed
			ACCESS_DENIED,
			INVALID_METADATA, // The metadata (size, etc) is not suitable for new content
			GET_THUMBNAIL,
			SAVE_THUMBNAIL,
			SAVE_CONTENT,
		}

		public Code code;
		public LocalContent content;

		@Override
		public String toString() {
			return "{" +
						 "code:" + code +
						 ", content:" + content +
						 "}";
		}
	}

	LoadResult loadScene(String path, Sender sender);

	Action removeScene(LocalScene edScene, Sender sender);

	Action saveScene(LocalScene edScene, Sender sender);
	Action publishScene(LocalScene edScene, Sender sender);

	Action createContent(String path, ContentSourceType cst, Sender sender);
	Action createContentWithLength(String uri, ContentSourceType cst, long lengthMax, Sender sender);
	Action createContentFromSource(LocalScene scene, final String path, ContentSourceType cst, Sender sender);

	void deleteDraft(String path);

	String getDraftUuid();
}
