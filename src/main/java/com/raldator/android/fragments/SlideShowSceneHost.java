/*
 * Serves a web scene page of FragmentSlideShow to the web scene helper. Activation, touch and
 * ownership queries are answered from the page state, the fragment and the data provider's
 * settings store. Attribute and object changes update the fragment's header and controls. Each
 * scene image request gets its own SceneImageLoader, and plain URIs are shown through
 * TLActivityBase.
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

/**
 * Connects a scene image page to the slide show; YouTube videos, video streams, object views,
 * loading and openUri calls are ignored here.
 */
class SlideShowSceneHost implements HelperViewWebScene.Host {
	final FragmentSlideShow.WebPage owner;

	SlideShowSceneHost(FragmentSlideShow.WebPage owner){ 
		this.owner = owner;
	}

	@Override
	public boolean isOwnerOf(TLObjectBrief owner) {
		// Ownership is answered by asking the settings store whether the remote cache must be
		// refreshed for that brief, not by comparing owners.
		return this.owner.owner.getApp().getDataProvider().getSettingsStore().needToRefreshRemoteCache(owner);
	}

	@Override
	public boolean handleTouch(boolean proceed) {
		// Unlike the channel page host, this host does not also accept touches while the root
		// progress is running.
		return this.owner.owner.canRunTasks(proceed);
	}
	
	@Override
	public void dismiss() {
		this.owner.owner.updateLoadingState();
	}
	
	@Override
	public boolean isActivated() {
		// Only a page whose state is ACTIVATED counts as activated, not the fragment as a whole.
		return this.owner.state == FragmentSlideShow.PageState.ACTIVATED;
	}

	@Override
	public void onAttrsChanged() {
		this.owner.owner.getAppActivity().supportInvalidateOptionsMenu();
		this.owner.owner.updateSceneHeader(this.owner.scene);
	}

	@Override
	public void onObjectChanged() {
		this.owner.owner.updateSceneControls(this.owner.scene);
	}

	@Override
	public TLAApplication getApplication() {
		return this.owner.owner.getApp();
	}
	
	@Override
	public LoadResult requestSceneImage(TLScene scene, boolean backgroundImage, TLThumbnailSize size, boolean forceReload, Sender callback){
		// Each call builds a fresh loader with its fifth argument fixed to false and returns
		// whatever startLoading gives back.
		SceneImageLoader loader = new SceneImageLoader(this.owner.owner.getApp(), scene, backgroundImage, size, false, forceReload, callback);
		return loader.startLoading();
	}

	@Override
	public LoadResult requestImageByUri(String uri, Sender callback) {
		// Images by URI are loaded from the network through the data provider.
		return this.owner.owner.getApp().getDataProvider().getBitmapFromNetwork(uri, callback);
	}

	@Override
	public void showUri(String uri) {
		((TLActivityBase) this.owner.owner.getAppActivity()).showUri(uri);
	}
	
	@Override
	public void playYouTubeVideo(String videoId) {
	}
	
	@Override
	public void playVideoStream(String uri) {
	}

	@Override
	public void openObjectView(String uri, boolean related, String imageUri, ViewContentImage imageView) {
	}

	@Override
	public void onDone() {
		// Finishing calls updateSystemUiVisibility with null, the same call the close button
		// makes.
		this.owner.owner.updateSystemUiVisibility(null);
	}

	@Override
	public void setLoading(boolean busy){
	}

	@Override
	public void openUri(String uri) {
	}
}
