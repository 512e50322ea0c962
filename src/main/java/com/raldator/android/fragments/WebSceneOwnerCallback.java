/*
 * Connects the web scene helper to FragmentWebScene. It forwards busy checks, progress, menu and
 * footer updates. Scene images are loaded through a new SceneImageLoader per request, and plain
 * images through the data provider's network loader. Links open through the activity's showUri,
 * and footer visibility follows the helper's done and loading signals.
 */
package com.raldator.android.fragments;

import com.raldator.android.TLActivityBase;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.views.HelperViewWebScene;
import com.raldator.android.views.ViewContentImage;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLScene;
import com.raldator.common.protocol.TLThumbnailSize;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Sender;

class WebSceneOwnerCallback implements HelperViewWebScene.Host
	{
	final FragmentWebScene webScene;

	WebSceneOwnerCallback(FragmentWebScene host)
		{
		this.webScene = host;
		}

	@Override
	public boolean isOwnerOf(TLObjectBrief sceneBrief)
		{
		// The answer is the settings store's needToRefreshRemoteCache result for the given brief.
		return webScene.getApp().getDataProvider().getSettingsStore().needToRefreshRemoteCache(sceneBrief);
		}

	@Override
	public boolean handleTouch(boolean doVisibilityCheck)
		{
		// The helper counts as busy while the fragment can still run tasks, with doVisibilityCheck
		// passed through unchanged, or while the root progress indicator is running.
		return webScene.canRunTasks(doVisibilityCheck) || webScene.getRootProgressLayout().getProgress().isRunning();
		}

	@Override
	public void dismiss()
		{
		webScene.updateProgress();
		}

	@Override
	public boolean isActivated()
		{
		return webScene.isActivated();
		}

	@Override
	public void onAttrsChanged()
		{
		// The options menu is invalidated to match the new attributes before the footer touch
		// count is refreshed.
		webScene.getAppActivity().supportInvalidateOptionsMenu();
		webScene.updateFooterTouchCount();
		}

	@Override
	public void onObjectChanged()
		{
		webScene.updateFooter();
		}

	@Override
	public TLAApplication getApplication()
		{
		return webScene.getApp();
		}

	@Override
	public LoadResult requestSceneImage(TLScene scene, boolean pigmentOnly, TLThumbnailSize thumbnailSize, boolean writeCache, Sender sender)
		{
		// Each request builds its own loader. The fifth loader argument is fixed to false, and
		// writeCache comes from the caller; the LoadResult from startLoading is returned
		// unchanged.
		final SceneImageLoader loader = new SceneImageLoader(webScene.getApp(), scene, pigmentOnly, thumbnailSize, false, writeCache, sender);

		return loader.startLoading();
		}

	@Override
	public LoadResult requestImageByUri(String uri, Sender sender)
		{
		// Plain image uris go straight to the data provider's network bitmap loader, with the
		// caller's sender.
		return webScene.getApp().getDataProvider().getBitmapFromNetwork(uri, sender);
		}

	@Override
	public void showUri(String uri)
		{
		((TLActivityBase) webScene.getAppActivity()).showUri(uri);
		}

	@Override
	public void playYouTubeVideo(String videoId)
		{
		}

	@Override
	public void playVideoStream(String url)
		{
		}

	@Override
	public void openObjectView(String url, boolean withThumbnail, String thumbnailUrl, ViewContentImage thumbnailView)
		{
		}

	@Override
	public void openUri(String uri)
		{
		}

	@Override
	public void onDone()
		{
		// null lets the fragment choose the footer visibility; the second argument is always true.
		webScene.updateFooterVisibility(null, true);
		}

	@Override
	public void setLoading(boolean state)
		{
		// The state argument is ignored and the footer is always hidden.
		webScene.updateFooterVisibility(false, true);
		}
	}
