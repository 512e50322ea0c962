/*
 * Composer listener for the image viewer in which nearly every callback does nothing. The only
 * real work uses the host's activity: it supplies the application and applies the app fonts to new
 * bubble views. The remaining answers switch composer features off: bubbles are refused, and no
 * point resolver or chrome client is given.
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.data.ContentSourceType;
import com.raldator.android.data.LocalTag;
import com.raldator.android.views.CustomViewChromeClient;
import com.raldator.android.views.PointResolver;
import com.raldator.android.views.ViewContentImage;
import com.raldator.android.views.ViewSceneComposer;

class ComposerListenerAdapter implements ViewSceneComposer.Listener {

	final DialogViewerImage.ImageViewerController host;

	ComposerListenerAdapter(DialogViewerImage.ImageViewerController host) {
		this.host = host;
	}

	@Override
	public void onContentChanging() {

	}

	@Override
	public void onChooseNubbin() {

	}

	@Override
	public void onVideoTrimRequested(String path, long minSeconds, long maxSeconds) {

	}

	@Override
	public TLAApplication getApp() {
		// Reads the application through the host's activity each time, so the host must have an
		// activity when the composer asks.
		return host.activity.getTLAApplication();
	}

	@Override
	public void onNubbinTapped(boolean active) {

	}

	@Override
	public void onBackgroundTapped() {

	}

	@Override
	public void onBubbleViewCreated(View view) {

		// Bubble views get the same app fonts as the rest of the screen before they are shown.
		host.activity.getTLAApplication().applyAppFonts(view);
	}

	@Override
	public void onChooseNubbinRequested() {

	}

	@Override
	public void onBubbleOpened() {

	}

	@Override
	public void onTouchFinished() {

	}

	@Override
	public void onSceneChanged() {

	}

	@Override
	public void onBubbleClosed() {

	}

	@Override
	public void onViewStateChanged() {

	}

	@Override
	public boolean isBubbleAllowed() {
		// Returning false refuses bubbles here, unlike the editor listener, which consults
		// preferences.
		return false;
	}

	@Override
	public PointResolver getPointResolver() {
		// No point resolver is offered, so the composer gets null whenever it asks.
		return null;
	}

	@Override
    public CustomViewChromeClient getChromeClient() {
		// No chrome client either; callers receive null.
		return null;
	}

	@Override
	public void onImageContent(String uri, boolean allowThumbnail, String baseUrl, ViewContentImage hit) {

	}

	@Override
	public void onChooseContent(LocalTag.DesignType type, ContentSourceType srcType) {

	}

	@Override
	public void onShowUri(String msg) {

	}

	@Override
	public void onPlayYouTubeVideo(String msg) {

	}

	@Override
	public void onPlayVideoStream(String msg) {

	}
}
