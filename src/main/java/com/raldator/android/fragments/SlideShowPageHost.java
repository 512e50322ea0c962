/*
 * Connects a channel page of FragmentSlideShow to the scene viewer helper. It answers activation
 * and touch queries and forwards attribute and object changes to the fragment's header and
 * controls. URIs and videos open through the hosting TLActivityBase, and images open in a
 * DialogViewerImage dialog. Nubbin loading and queries go to the fragment's native viewer, and
 * tracking goes to its scene stream loader. Activation is per page: it holds only when this page's
 * state is ACTIVATED.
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

class SlideShowPageHost implements HelperViewSceneViewer.ViewerHost {
	final FragmentSlideShow.ChannelPage owner;
	
	SlideShowPageHost(FragmentSlideShow.ChannelPage owner){
		this.owner = owner;
	}
	
	@Override
	public TLAApplication getApplication() {
		return owner.owner.getApp();
	}

	@Override
	public boolean isActivated() {
		return owner.state == FragmentSlideShow.PageState.ACTIVATED;
	}

	@Override
	public boolean handleTouch(boolean proceed) {
		// A touch is handled when the fragment allows tasks, or in any case while the root's
		// progress is running.
		return owner.owner.canRunTasks(proceed) || owner.owner.getFragmentRoot().getProgress().isRunning();
	}

	@Override
	public void dismiss() {
		owner.owner.updateLoadingState();
	}

	@Override
	public void onAttrsChanged() {
		owner.owner.getAppActivity().supportInvalidateOptionsMenu();
		owner.owner.updateSceneHeader(owner.scene);
	}

	@Override
	public void onObjectChanged() {
		owner.owner.updateSceneControls(owner.scene);
	}

	@Override
	public void showUri(String uri) {
		((TLActivityBase) owner.owner.getAppActivity()).showUri(uri);
	}
	
	@Override
	public void playYouTubeVideo(String videoId) {
		((TLActivityBase) owner.owner.getAppActivity()).playYouTubeVideoStandalone(videoId);
	}
	
	@Override
	public void playVideoStream(String uri) {
		((TLActivityBase) owner.owner.getAppActivity()).playVideoStandalone(uri, -1, true, 0L);
	}

	@Override
	public void openObjectView(String uri, boolean related, String imageUri, ViewContentImage imageView) {
		// Related objects open with the given image URI as a thumbnail; otherwise only the object
		// URI is passed.
		ParamsViewerImage params = related ? ParamsViewerImage.forUriWithThumbnail(uri, imageUri) : ParamsViewerImage.forUri(uri);
		params.contentView = imageView;
		
		Pair pair = DialogViewerImage.createDialog(new SlideShowImageViewerCallback(this), owner.owner, params);
		
		// createDialog yields a dialog paired with an action, or null; both failure paths only log
		// and show nothing.
		if (pair == null){
			TLALogger.debug("FragmentSlideShow::PageNativeScene::mHelperViewSceneViewerOwner::showImageViewer: createDialog failed");
		} else if (!owner.owner.showDialog((Dialog) pair.first, null, (Action) pair.second)){
			TLALogger.debug("FragmentSlideShow::PageNativeScene::showImageViewer: showDialog failed");
		}
	}
	
	@Override
	public PointResolver getPointResolver() {
		return owner.owner.nativeViewer;
	}

	@Override
	public void setNubbins(Collection items) {
		TLObjectBrief brief = owner.owner.getApp().getConnector().getBriefIfActive(false);
		// Without an active brief, the nubbins load against the PRODUCT target.
		TLApiTarget target = (brief != null) ? brief.mTarget : TLApiTarget.PRODUCT;
		owner.owner.nativeViewer.loadNubbins(items, target);
	}

	@Override
	public boolean isNubbinsLoading() {
		return owner.owner.nativeViewer.isAnyLoading();
	}

	@Override
	public void onSceneChanged() {
	}

	@Override
	public void onDone() {
		owner.owner.updateSystemUiVisibility(null);
	}
	
	@Override
	public void setLoading(boolean busy){
		// The busy flag is not used; every call passes false to updateSystemUiVisibility.
		owner.owner.updateSystemUiVisibility(false);
	}

	@Override
	public void notifyNubbinsChanged() {
	}

	@Override
	public HelperBackendLog getTracker() {
		return owner.owner.sceneStreamLoader;
	}
}
