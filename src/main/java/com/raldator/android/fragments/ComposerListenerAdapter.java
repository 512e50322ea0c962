package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.data.ContentSourceType;
import com.raldator.android.data.LocalTag;
import com.raldator.android.views.CustomViewChromeClient;
import com.raldator.android.views.PointResolver;
import com.raldator.android.views.ViewContentImage;
import com.raldator.android.views.ViewSceneComposer;

/**
 * Composer listener for the image viewer dialog: read-only, so editing is refused and most
 * callbacks do nothing.
 */
class ComposerListenerAdapter implements ViewSceneComposer.Listener {

	final DialogViewerImage.ImageViewerController host;

	ComposerListenerAdapter(DialogViewerImage.ImageViewerController host) {
		this.host = host;
	}

	@Override
	public void refreshScene() {

	}

	@Override
	public void openSceneFragment() {

	}

	@Override
	public void requestVideoTrim(String path, long minSeconds, long maxSeconds) {

	}

	@Override
	public TLAApplication getApplication() {
		return host.activity.getTLAApplication();
	}

	@Override
	public void onSelectionChanged(boolean active) {

	}

	@Override
	public void onComposerReady() {

	}

	@Override
	public void onComposerViewAdded(View view) {

		// Still applies app fonts so composer views in the viewer match the rest of the app.
		host.activity.getTLAApplication().applyAppFonts(view);
	}

	@Override
	public void refreshView() {

	}

	@Override
	public void onSceneLoadStarted() {

	}

	@Override
	public void onSceneLoadFinished() {

	}

	@Override
	public void onSceneChanged() {

	}

	@Override
	public void onTagChanged() {

	}

	@Override
	public void onImageChanged() {

	}

	@Override
	public boolean canEditScene() {
		// Always false; the viewer composer never permits edits.
		return false;
	}

	@Override
	public PointResolver getSceneDrawView() {
		// Returns null for draw view and overlay; the composer must tolerate missing hosts here.
		return null;
	}

	@Override
    public CustomViewChromeClient getSceneOverlay() {
		return null;
	}

	@Override
	public void showImageViewer(String uri, boolean allowThumbnail, String baseUrl, ViewContentImage hit) {

	}

	@Override
	public void onDesignTypeSelected(LocalTag.DesignType type, ContentSourceType srcType) {

	}

	@Override
	public void showMessage(String msg) {

	}

	@Override
	public void showError(String msg) {

	}

	@Override
	public void showInfo(String msg) {

	}
}
