/*
 * Connects the scene composer's events to the edit-scene fragment. Scene changes trigger a save.
 * Content choices, nubbin picking, video trimming and image viewing are passed to the fragment, to
 * the navigator or to other activities. Content changes, closed bubbles and view-state changes ask
 * the fragment's hints to show. Queries for bubble permission, the point resolver and the chrome
 * client return the fragment's own state. Link, YouTube and stream playback go to the activity,
 * which is cast to TLActivityBase; any other activity type throws ClassCastException.
 */
package com.raldator.android.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.view.View;

import com.android.gallery3d.app.TrimVideo;
import com.raldator.android.RequestActivityCode;
import com.raldator.android.TLActivityBase;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.ContentSourceType;
import com.raldator.android.data.LocalTag;
import com.raldator.android.views.CustomViewChromeClient;
import com.raldator.android.views.PointResolver;
import com.raldator.android.views.ViewContentImage;
import com.raldator.android.views.ViewSceneComposer;
import com.raldator.common.root.Action;

class FragmentEditSceneComposerListener implements ViewSceneComposer.Listener {

	final FragmentEditScene scene;

	FragmentEditSceneComposerListener(FragmentEditScene scene) {
		this.scene = scene;
	}

	@Override
	public void onSceneChanged() {
		// Every change to the scene saves it through the fragment, with the same flags the save
		// and hint callbacks use.
		scene.saveScene(false, false, true);
	}

	@Override
	public void onNubbinTapped(boolean active) {
	}

	@Override
	public void onBubbleViewCreated(View view) {
        scene.registerView(view);
	}

	@Override
	public void onBackgroundTapped() {

	}

	@Override
	public void onChooseContent(LocalTag.DesignType type, ContentSourceType srcType) {

		scene.scheduleGettingTagContent(type, srcType);
	}

	@Override
	public void onChooseNubbin() {

		// Nubbin choice opens the YouTube search screen through the app navigator.
		scene.getAppActivity().getNavigator().go(YouTubeSearchFragment.class, 0, null, null);
	}

	@Override
	public void onVideoTrimRequested(String path, long minSeconds, long maxSeconds) {
		try {
            // The upper bound is the clamped video length limit multiplied by 1000, so a limit of
            // 30 gives 30000; the caller's min and max seconds pass through unchanged.
            Intent intent = TrimVideo.a(scene.getAppContext(), Uri.parse(path), 500L, 1000L * scene.getApp().getPrefs().getVideoLengthLimitClamped(), minSeconds, maxSeconds);

			// The request code is the TRIM_VIDEO ordinal, so the trimmed result comes back to the
			// fragment under that code.
			scene.startActivityForResult(intent, RequestActivityCode.TRIM_VIDEO.ordinal());

		} catch (Exception e) {
			// Any failure in building or launching the intent is only logged; the composer is not
			// told.
			TLALogger.error("FragmentEditScene::mComposerListener::onVideoTrimRequested: startActivityForResult failed", e);
		}
	}

	@Override
	public TLAApplication getApp() {
		return scene.getApp();
	}

	@Override
	public void onChooseNubbinRequested() {

		scene.showNubbinPicker();
	}

	@Override
	public void onBubbleOpened() {

	}

	@Override
	public void onTouchFinished() {

	}

	@Override
	public void onContentChanging() {
        scene.hints.requestShow();
	}

	@Override
	public void onBubbleClosed() {
        scene.hints.requestShow();
	}

	@Override
	public void onViewStateChanged() {
        scene.hints.requestShow();
	}

	@Override
	public boolean isBubbleAllowed() {
		// Bubbles are allowed only while the preferences allow video tags.
		return scene.getApp().getPrefs().isVideoTagsAllowed();
	}

	@Override
	public PointResolver getPointResolver() {
		// The fragment's nubbins controller serves as the composer's point resolver.
		return scene.nubbinsController;
	}

	@Override
    public CustomViewChromeClient getChromeClient() {
		return scene.viewsCallbacks;
	}

	@Override
	public void onImageContent(String uri, boolean isHit, String hitBase, ViewContentImage viewContent) {

		ParamsViewerImage params;

		// For a hit, the viewer is built with a thumbnail from the given base; otherwise it is
		// built from the URI alone.
		if (isHit) {
			params = ParamsViewerImage.forUriWithThumbnail(uri, hitBase);
		} else {
			params = ParamsViewerImage.forUri(uri);
		}

		params.contentView = viewContent;

		// The dialog receives a listener holding this object, and the fragment acts as its host.
		Pair<Dialog, Action> pair = DialogViewerImage.createDialog(new ComposerImageViewerCallback(this), scene, params);

		// A dialog that cannot be created or shown is only logged; nothing is retried.
		if (pair == null) {
			TLALogger.debug("FragmentEditScene::mComposerListener::showImageViewer: createDialog failed");

		} else if (!scene.showDialog(pair.first, null, pair.second)) {
			TLALogger.debug("FragmentEditScene::mComposerListener::showImageViewer: showDialog failed");
		}
	}

	@Override
	public void onShowUri(String msg) {

		((TLActivityBase)scene.getAppActivity()).showUri(msg);
	}

	@Override
	public void onPlayYouTubeVideo(String msg) {

        ((TLActivityBase)scene.getAppActivity()).playYouTubeVideoStandalone(msg);
	}

	@Override
	public void onPlayVideoStream(String msg) {

		((TLActivityBase)scene.getAppActivity()).playVideoStandalone(msg, -1, true, 0L);
	}
}
