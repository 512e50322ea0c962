package com.raldator.android.fragments;

import android.app.Dialog;
import android.util.Pair;

import com.raldator.android.TLActivityBase;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.views.HelperViewSceneViewer;
import com.raldator.android.views.NativeObjectViewer;
import com.raldator.android.views.ViewContentImage;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.Releasable;

import java.util.Collection;

/**
 * Connects a native scene page to the slide show: touch, header, controls, dialogs and viewer
 * items.
 */
class SlideShowPageHost implements HelperViewSceneViewer.Owner {
	final FragmentSlideShow.PageNativeScene owner;
	
	SlideShowPageHost(FragmentSlideShow.PageNativeScene owner){
		this.owner = owner;
	}
	
	@Override
	public TLAApplication getApplication() {
		return owner.slideShow.getApp();
	}

	@Override
	public boolean isActivated() {
		// Active only while the page itself is ACTIVATED, not just the slide show.
		return owner.state == FragmentSlideShow.PageState.ACTIVATED;
	}

	@Override
	public boolean handleTouch(boolean proceed) {
		// Touch is also treated as handled while the progress indicator is showing.
		return owner.slideShow.handleSceneTouch(proceed) || owner.slideShow.getRootPane().getProgress().isShowing();
	}

	@Override
	public void dismiss() {
		owner.slideShow.updateLoadingState();
	}

	@Override
	public void onAttrsChanged() {
		owner.slideShow.getAppActivity().invalidateActionBar();
		owner.slideShow.updateSceneHeader(owner.position);
	}

	@Override
	public void onObjectChanged() {
		owner.slideShow.updateSceneControls(owner.position);
	}

	@Override
	public void showError(String error) {
		((TLActivityBase) owner.slideShow.getAppActivity()).showUri(error);
	}
	
	@Override
	public void showMessage(String message) {
		((TLActivityBase) owner.slideShow.getAppActivity()).playYouTubeVideoStandalone(message);
	}
	
	@Override
	public void navigateTo(String uri) {
		((TLActivityBase) owner.slideShow.getAppActivity()).playVideoStandalone(uri, -1, true, 0L);
	}

	@Override
	public void openObjectView(String uri, boolean related, String imageUri, ViewContentImage imageView) {
		// Related views include the thumbnail image; otherwise only the URI is passed.
		ParamsViewerImage params = related ? ParamsViewerImage.forUriWithThumbnail(uri, imageUri) : ParamsViewerImage.forUri(uri);
		params.contentView = imageView;
		
		Pair pair = DialogViewerImage.createDialog(new SlideShowImageViewerCallback(this), owner.slideShow, params);
		
		// A null pair means the dialog could not be created; this is only logged.
		if (pair == null){
			TLALogger.debug("FragmentSlideShow::PageNativeScene::mHelperViewSceneViewerOwner::showImageViewer: createDialog failed");
		} else if (!owner.slideShow.showDialog((Dialog) pair.first, null, (Releasable) pair.second)){
			TLALogger.debug("FragmentSlideShow::PageNativeScene::showImageViewer: showDialog failed");
		}
	}
	
	@Override
	public NativeObjectViewer getViewer() {
		return owner.slideShow.nativeViewer;
	}

	@Override
	public void setItems(Collection items) {
		TLObjectBrief brief = owner.slideShow.getApp().getConnector().getUserBrief(false);
		// With no signed-in user brief, the items use the PRODUCT target.
		TLApiTarget target = (brief != null) ? brief.mTarget : TLApiTarget.PRODUCT;
		owner.slideShow.nativeViewer.setItems(items, target);
	}

	@Override
	public boolean hasItems() {
		return owner.slideShow.nativeViewer.hasItems();
	}

	@Override
	public void onEmpty() {
	}

	@Override
	public void onDone() {
		owner.slideShow.updateSystemUiVisibility(null);
	}
	
	@Override
	public void setLoading(boolean busy){
		// Passes false whatever the busy flag is.
		owner.slideShow.updateSystemUiVisibility(false);
	}

	@Override
	public void onDismiss() {
	}

	@Override
	public SceneStreamLoader getCaptionSource() {
		return owner.slideShow.sceneStreamLoader;
	}
}
