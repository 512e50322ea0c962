package com.raldator.android.fragments;

import com.raldator.android.TLActivityBase;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.views.SceneImagePane;
import com.raldator.android.views.ViewContentImage;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLScene;
import com.raldator.common.protocol.TLThumbnailSize;
import com.raldator.common.root.DataCallback;
import com.raldator.common.root.RequestHandle;

/**
 * Connects a scene image page to the slide show; messages, navigation, object views, loading and
 * URIs are ignored here.
 */
class SlideShowSceneHost implements SceneImagePane.Owner {
	final FragmentSlideShow.PageSceneImage owner;

	SlideShowSceneHost(FragmentSlideShow.PageSceneImage owner){ 
		this.owner = owner;
	}

	@Override
	public boolean isOwnerOf(TLObjectBrief owner) {
		// Ownership is decided by the settings store for the signed-in user.
		return this.owner.slideShow.getApp().getDataProvider().getSettingsStore().isOwnedByUser(owner);
	}

	@Override
	public boolean handleTouch(boolean proceed) {
		return this.owner.slideShow.handleSceneTouch(proceed);
	}
	
	@Override
	public void dismiss() {
		this.owner.slideShow.updateLoadingState();
	}
	
	@Override
	public boolean isActivated() {
		// Active only while this page is ACTIVATED.
		return this.owner.state == FragmentSlideShow.PageState.ACTIVATED;
	}

	@Override
	public void onAttrsChanged() {
		this.owner.slideShow.getAppActivity().invalidateActionBar();
		this.owner.slideShow.updateSceneHeader(this.owner.position);
	}

	@Override
	public void onObjectChanged() {
		this.owner.slideShow.updateSceneControls(this.owner.position);
	}

	@Override
	public TLAApplication getApplication() {
		return this.owner.slideShow.getApp();
	}
	
	@Override
	public RequestHandle requestSceneImage(TLScene scene, boolean backgroundImage, TLThumbnailSize size, boolean forceReload, DataCallback callback){
		// The fifth argument is always false here; forceReload is passed through from the caller.
		SceneImageLoader loader = new SceneImageLoader(this.owner.slideShow.getApp(), scene, backgroundImage, size, false, forceReload, callback);
		return loader.startLoading();
	}

	@Override
	public RequestHandle requestImageByUri(String uri, DataCallback callback) {
		// Images by URI go through the data provider's query search.
		return this.owner.slideShow.getApp().getDataProvider().searchByQuery(uri, callback);
	}

	@Override
	public void showError(String error) {
		((TLActivityBase) this.owner.slideShow.getAppActivity()).showUri(error);
	}
	
	@Override
	public void showMessage(String message) {
	}
	
	@Override
	public void navigateTo(String uri) {
	}

	@Override
	public void openObjectView(String uri, boolean related, String imageUri, ViewContentImage imageView) {
	}

	@Override
	public void onDone() {
		this.owner.slideShow.updateSystemUiVisibility(null);
	}

	@Override
	public void setLoading(boolean busy){
	}

	@Override
	public void openUri(String uri) {
	}
}
