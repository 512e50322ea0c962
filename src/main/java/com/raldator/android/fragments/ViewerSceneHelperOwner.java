/*
 * Lets the scene viewer helper reach its fragment. Each callback reads from or forwards to
 * ViewerSceneFragment: app access, busy checks, options menu and footer refresh, external link and
 * video playback, the image viewer dialog, nubbin loading through the scene selector, and system
 * UI visibility. No state is held besides the fragment reference, so every answer reflects the
 * fragment at the moment of the call.
 */
package com.raldator.android.fragments;

import android.app.Dialog;
import android.util.Pair;

import com.raldator.android.TLActivityBase;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.views.HelperViewSceneViewer;
import com.raldator.android.views.PointResolver;
import com.raldator.android.views.ViewContentImage;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.Action;

import java.util.Collection;

class ViewerSceneHelperOwner implements HelperViewSceneViewer.ViewerHost
	{
	final ViewerSceneFragment viewerScene;

	ViewerSceneHelperOwner(ViewerSceneFragment host)
		{
		this.viewerScene = host;
		}

	@Override
	public TLAApplication getApplication()
		{
		return viewerScene.getApp();
		}

	@Override
	public boolean isActivated()
		{
		return viewerScene.isActivated();
		}

	@Override
	public boolean handleTouch(boolean includeBackground)
		{
		// Counts as busy while tasks may still run or the root progress indicator is spinning;
		// includeBackground is passed through unchanged.
		return viewerScene.canRunTasks(includeBackground) || viewerScene.getRootLayout().getProgress().isRunning();
		}

	@Override
	public void dismiss()
		{
		viewerScene.updateLoadingState();
		}

	@Override
	public void onAttrsChanged()
		{
		// The options menu is invalidated so it is rebuilt against the new attributes, and then
		// the fragment refreshes its touch attributes.
		viewerScene.getAppActivity().supportInvalidateOptionsMenu();
		viewerScene.updateTouchAttributes();
		}

	@Override
	public void onObjectChanged()
		{
		viewerScene.updateFooter();
		}

	/**
	 * The link and video callbacks cast the fragment's activity to TLActivityBase, so they throw
	 * ClassCastException if the fragment is hosted by any other activity type.
	 */
	@Override
	public void showUri(String uri)
		{
		((TLActivityBase) viewerScene.getAppActivity()).showUri(uri);
		}

	@Override
	public void playYouTubeVideo(String videoId)
		{
		((TLActivityBase) viewerScene.getAppActivity()).playYouTubeVideoStandalone(videoId);
		}

	@Override
	public void playVideoStream(String url)
		{
		((TLActivityBase) viewerScene.getAppActivity()).playVideoStandalone(url, -1, true, 0);
		}

	@Override
	public void openObjectView(String url, boolean withThumbnail, String thumbnailUrl, ViewContentImage view)
		{
		// The thumbnail-aware factory is used only when withThumbnail is set; otherwise
		// thumbnailUrl is ignored.
		final ParamsViewerImage params;

		if (withThumbnail)
			{
			params = ParamsViewerImage.forUriWithThumbnail(url, thumbnailUrl);
			}
		else
			{
			params = ParamsViewerImage.forUri(url);
			}

		// contentView is set after either factory call, so both paths carry the tapped content
		// view into the dialog.
		params.contentView = view;

		// createDialog returns the dialog together with an Action that is passed on to showDialog,
		// or null when it builds nothing. Either failure is only logged, with no retry and no
		// message to the user.
		final Pair<Dialog, Action> result = DialogViewerImage.createDialog(new ImageViewerDialogCallback(this), viewerScene, params);

		if (result == null)
			{
			TLALogger.debug("FragmentViewerScene::mHelperViewSceneViewerOwner::showImageViewer: createDialog failed");
			}
		else
			{
			if (!viewerScene.showDialog((Dialog) result.first, null, result.second))
				{
				TLALogger.debug("FragmentViewerScene::mHelperViewSceneViewerOwner::showImageViewer: showDialog failed");
				}
			}
		}

	@Override
	public PointResolver getPointResolver()
		{
		return viewerScene.sceneSelector;
		}

	@Override
	public void setNubbins(Collection collection)
		{
		// Nubbins load against the API target of the active brief. With no active brief, PRODUCT
		// is used; for example, a null brief gives loadNubbins(collection, TLApiTarget.PRODUCT).
		final TLObjectBrief sceneBrief = viewerScene.getApp().getConnector().getBriefIfActive(false);
		final TLApiTarget target = sceneBrief != null ? sceneBrief.mTarget : TLApiTarget.PRODUCT;

		viewerScene.sceneSelector.loadNubbins(collection, target);
		}

	@Override
	public boolean isNubbinsLoading()
		{
		return viewerScene.sceneSelector.isAnyLoading();
		}

	@Override
	public void onSceneChanged()
		{
		// A scene change is routed into the fragment's scene-deleted report path.
		viewerScene.reportSceneDeleted();
		}

	@Override
	public void onDone()
		{
		// Done passes null, which differs from the explicit false used by setLoading.
		viewerScene.updateSystemUiVisibility(null);
		}

	@Override
	public void setLoading(boolean state)
		{
		viewerScene.updateSystemUiVisibility(false);
		}

	@Override
	public void notifyNubbinsChanged()
		{
		// A change in nubbins asks the fragment's hint manager to try showing a hint again.
		viewerScene.hintManager.requestShow();
		}

	@Override
	public HelperBackendLog getTracker()
		{
		return viewerScene.sceneFetcher;
		}
	}
