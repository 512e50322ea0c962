/*
 * Routes palette generation for scene items to the list's listener as a bitmap thumbnail load.
 * When there is no listener, or the listener returns null, an empty LoadResult is returned so
 * callers never receive null.
 */
package com.raldator.android.views;

import android.graphics.Bitmap;

import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Sender;

class SceneItemBitmapBridge implements ViewSceneItem.PaletteProvider
{
	final ViewListScenes scenes;

	SceneItemBitmapBridge(ViewListScenes scenes)
	{
		this.scenes = scenes;
	}

	@Override
	public LoadResult generatePalette(Bitmap bitmap, Sender sender)
	{
		LoadResult result;
		if (scenes.listener != null) {
			result = scenes.listener.loadBitmapThumbnail(bitmap, sender);
		} else {
			result = null;
		}
		if (result == null) result = new LoadResult(null, null);
		return result;
	}
}
