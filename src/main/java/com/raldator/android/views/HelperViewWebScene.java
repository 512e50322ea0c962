/*
 * Shows a scene as a web page inside a WebView. showBitmap builds the page URI from the scene's
 * target and uuid, and loadContent loads it once while the host is activated. scheduleImage asks
 * the host for the scene bitmap at most once, and ImageDataCallback or an immediate result stores
 * it in image. onAttached configures the WebView and may restore saved history, while onDetached
 * and saveInstanceState keep that history only under the same flag rules. Image, request, asset,
 * URI and script fields are shared through lock, and handler carries delayed host updates that
 * cancelRequests discards.
 */
package com.raldator.android.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.raldator.android.R;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.common.root.AppConstants;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.data.ObjectGenericSourceType;
import com.raldator.common.protocol.TLApi;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLApiType;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectVisibility;
import com.raldator.common.protocol.TLScene;
import com.raldator.common.protocol.TLThumbnailSize;
import com.raldator.common.protocol.TLUser;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class HelperViewWebScene extends RemixableSceneViewer {
	/**
	 * Prefixing with the class name keeps these keys apart from the ones the superclass writes
	 * into the same bundle in saveInstanceState.
	 */
	private final static String KEY_PREFIX = HelperViewWebScene.class.getName() + "#";
	private final static String KEY_WEB_STATE = KEY_PREFIX + "web";
	private final static String KEY_SCENE_URI_BASE = KEY_PREFIX + "scene_uri_base";
	private final static String KEY_SCENE_URI = KEY_PREFIX + "scene_uri";

	/**
	 * Gates WebView onResume/onPause, image fetching and the choice between the two page URI forms
	 * in showBitmap.
	 */
	private final static boolean HAS_HONEYCOMB = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;

	public interface Host extends HelperViewObjectGenericViewerBase.ViewHost {
		LoadResult requestSceneImage(TLScene scene, boolean demo2, TLThumbnailSize thumb, boolean tryRendered, Sender sender);

		LoadResult requestImageByUri(String uri, Sender sender);

		boolean isOwnerOf(TLObjectBrief brief);

		void openUri(String url);
	}

	/**
	 * Base URL ending in "android/" that showBitmap sets, saved and restored alongside sceneUri.
	 */
	String mainUri;
	/**
	 * Full page URL that loadContent loads; while empty, nothing is loaded.
	 */
	private String sceneUri;
	/**
	 * Set once a load is issued or history is restored; it blocks a second loadContent and is
	 * required before web state is saved.
	 */
	private boolean loaded;
	/**
	 * WebView state waiting to be restored on the next attach; onAttached consumes it and sets it
	 * to null.
	 */
	private Bundle savedState;

	final Host host;
	final boolean standalone;
	final boolean slideshow;

	Bitmap image;
	TLRequestCompletion imageResult;
	/**
	 * Pending image request; cancelRequests runs it before dropping it, and ImageDataCallback
	 * clears it on completion.
	 */
	Action imageRequest;
	AssetManager assets;

	final Object lock = new Object();
	ImageView imageView;
	View overlayView;

	/**
	 * True only when this attach restored WebView history, which lets that history be saved again
	 * even while loading is still set.
	 */
	private boolean stateRestored;
	boolean loading;
	/**
	 * True after a restore; loadContent sets it false, so a freshly loaded page is not saved as
	 * web state.
	 */
	boolean restored;
	boolean loadFailed;
	boolean imageCanceled;

	// global JavaScript variables describing the scene for the page
	String globalScript;

	/**
	 * Delayed messages posted here are dropped by cancelRequests; a queued message 1 also counts
	 * as loading in getProgressMessage.
	 */
	final Handler handler = new DelayedHandler(this);

	public HelperViewWebScene(Host host, boolean standalone, boolean slideshow, CustomViewChromeClient listener, Bundle bundle) {
		super(host, listener, bundle);

		this.host = host;
		this.standalone = standalone;
		this.slideshow = slideshow;

		// Scene URIs are taken back only when the superclass restored an object brief, while web
		// state below is read from any bundle.
		if (bundle != null) {
			if (objectBrief != null) {
				mainUri = bundle.getString(KEY_SCENE_URI_BASE);
				sceneUri = bundle.getString(KEY_SCENE_URI);
			}
		}

		if (bundle != null) {
			savedState = bundle.getBundle(KEY_WEB_STATE);
		}
	}

	/**
	 * Returns the loading flag set by loadContent or a successful restore.
	 */
	public boolean cancelGettingTouch() {
		return loading;
	}

	/**
	 * True only with an attached view whose WebView has back history.
	 */
	public boolean stopSettingTouchData() {
		return hasView() && getWebView().canGoBack();
	}

	public void goBack() {
		if (stopSettingTouchData()) {
			// Clears the failure flag so the error pane of the failed page does not remain over
			// the previous one.
			loadFailed = false;
			getWebView().goBack();
			host.onAttrsChanged();
		}
	}

	public boolean canGoForward() {
		return hasView() && getWebView().canGoForward();
	}

	public void goForward() {
		if (canGoForward()) {
			final WebView webView = getWebView();

			final WebBackForwardList list = webView.copyBackForwardList();
			final int idx = list.getCurrentIndex();

			TLALogger.debug("HelperViewWebScene::goForward: [" + Integer.toHexString(hashCode()) + "] sz=" + list.getSize() + " cur.idx=" + idx);

			// Logs every entry of the copied history for debugging; the copy is a snapshot and is
			// not used for navigation.
			for (int i = 0; i < list.getSize(); ++i) {
				WebHistoryItem x = list.getItemAtIndex(i);
				TLALogger.debug("HelperViewWebScene::goForward: [" + Integer.toHexString(hashCode()) + "] [" + i + "]: org[" + x.getOriginalUrl() + "] url["
						+ x.getUrl() + "] title[" + x.getTitle() + "]");
			}

			// canGoForward guarantees that idx + 1 is within the list.
			webView.goForward();
			host.onAttrsChanged();
		}
	}

	public void reload() {
		if (host.isActivated()) {
			// In slideshow mode nothing happens until content is loaded; then the cached bitmap
			// and the overlay are shown again to cover the page while it reloads.
			if (slideshow) {
				if (!loaded) {
					return;
				}

				if (imageView != null) {
					imageView.setImageBitmap(image);
					imageView.setVisibility(View.VISIBLE);
				}
			}

			if (overlayView != null) {
				overlayView.setVisibility(View.VISIBLE);
			}

			loadFailed = false;
			// Rebuilds the script with tags forced on, so gRaldaTorGlobalRebuildTags becomes 1
			// even for scenes the host does not own.
			updateScript(true);
			getWebView().reload();
			host.onAttrsChanged();
		}
	}

	@Override
	public void activate() {
		super.activate();

		// maybe we can try again
		if (imageResult == TLRequestCompletion.ERROR_NETWORK) {
			imageResult = null;
		}

		scheduleImage();

		// In slideshow mode the page waits while an image request is pending; otherwise it loads
		// right away.
		if (!slideshow || imageRequest == null) {
			loadContent();
		}

		host.dismiss();
		updateErrorView();
	}

	public void stop() {
		// stop loading if exists
		cancelRequests();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onAttached(View parent) {
		boolean didRestore = false;
		super.onAttached(parent);

		updateScript(false);

		// wire up all these
		callbackSlot.attach(parent.findViewById(R.id.pane_error));

		// The retry button stays hidden; the pane is used only to show messages.
		callbackSlot.getRetryButton().setVisibility(View.GONE);
		ViewUtils.setClickListenerCompat(callbackSlot.getRetryButton(), new PaneErrorClickListener2(this));

		// wire the web view and set up its configuration
		final WebView webView = getWebView();
		if (standalone) {
			ViewUtils.setBackgroundColorCompat(webView, Color.BLACK);

			// On Ice Cream Sandwich versions only, a black view covers the web view; reload shows
			// it again on each reload.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				overlayView = new View(webView.getContext());
				ViewUtils.setBackgroundColorCompat(overlayView, Color.BLACK);
				webView.addView(overlayView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
		}

		webView.setWebViewClient(webClient);
		webView.setWebChromeClient(chromeClient);

		// configure the web view in a predictable way
		final WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUserAgentString(host.getApplication().getWebUserAgent(settings));
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		// The hex hash code gives each instance its own cache name.
		host.getApplication().enableAppCache(settings, "webscene#" + Integer.toHexString(hashCode()));

		settings.setDomStorageEnabled(true);

		// A fresh attach starts unloaded, so loadContent will load the page unless a restored
		// state marks it as loaded.
		stateRestored = false;
		loaded = false;

		// restore web view state if possible
		if (savedState != null && !slideshow) {
			// A restore marks the page as loaded, so loadContent will skip it; the image is
			// requested here as well.
			scheduleImage();

			// restoreState returns null when the bundle could not be applied; the bundle is
			// dropped either way.
			didRestore = getWebView().restoreState(savedState) != null;
			savedState = null;

			TLALogger.debug("HelperViewWebScene::attachView: [" + Integer.toHexString(hashCode()) + "] web state restore " + (didRestore ? "succeeded" : "failed"));

			if (didRestore) {
				loading = true;
				restored = true;
				stateRestored = true;
				loaded = true;
			}
		}

		// Assigned under lock because onDetached clears it under the same lock.
		synchronized (lock) {
			assets = view.getResources().getAssets();
		}

		imageView = (ImageView) parent.findViewById(R.id.image);
	}

	@Override
	protected void onDetached(View parent) {
		// Stops the handler and any image request before the clients are removed.
		cancelRequests();

		synchronized (lock) {
			assets = null;
			image = null;
		}

		chromeClient.reset();

		// detach the listener and view

		final WebView webView = findWebView(parent);
		webView.setWebViewClient(null);
		webView.setWebChromeClient(null);
		webView.clearFocus();

		// possibly save web view state, if:
		// + we have one
		// + the user did not yet leave it
		savedState = null;

		if (!slideshow && loaded) {
			// Example: after a restore in this attach, stateRestored is true and the state is
			// saved. After loadContent, restored is false, so the freshly loaded page is not
			// saved.
			if (stateRestored || (!loading && !loadFailed && restored)) {
				final Bundle tmp = new Bundle();
				final boolean saved = webView.saveState(tmp) != null;

				TLALogger.debug("HelperViewWebScene::onDestroyView: [" + Integer.toHexString(hashCode()) + "] saving web state " + (saved ? "succeeded" : "failed"));

				if (saved) {
					savedState = tmp;
				}
			}
		}

		// Loading a blank page after unsetting the clients replaces the scene page in the WebView.
		webView.loadUrl("about:blank");

		callbackSlot.detach();
		overlayView = null;

		imageView = null;

		cancelRequests();
		super.onDetached(parent);
	}

	@Override
	public void cancelRequests() {
		// Passing null removes every pending message and callback, including the delayed 1 and 2.
		handler.removeCallbacksAndMessages(null);

		synchronized (lock) {
			if (imageRequest != null) {
				imageRequest.run();
				imageRequest = null;
				imageCanceled = true;
			}

			// Wakes any thread waiting on lock so that it sees the cancelled request.
			lock.notifyAll();
		}

		super.cancelRequests();
	}

	public boolean handleBackPress(FragmentNavigator.GoBackSource source) {
		boolean retval = false;

		if (hasView()) {
			// An open custom view is closed first; WebView history is used only for the hardware
			// back key.
			if (chromeClient.closeCustomView()) {
				retval = true;
			} else if (source == FragmentNavigator.GoBackSource.KEY_BACK && getWebView().canGoBack()) {
				TLALogger.debug("HelperViewWebScene::handleUserGoBack: [" + Integer.toHexString(hashCode()) + "] will back in terms of web");
				loadFailed = false;
				getWebView().goBack();
				host.onAttrsChanged();

				retval = true;
			}
		}

		return retval;
	}

	@Override
	public void saveInstanceState(Bundle bundle) {
		super.saveInstanceState(bundle);

		bundle.putString(KEY_SCENE_URI_BASE, mainUri);
		bundle.putString(KEY_SCENE_URI, sceneUri);

		// possibly save web view state, if we still have a valid one (e.g. no
		// loading was ever done, no load failed)
		if (view != null && !slideshow && loaded) {
			if (stateRestored || (!loading && !loadFailed && restored)) {
				final Bundle tmp = new Bundle();
				final boolean saved = getWebView().saveState(tmp) != null;

				TLALogger.debug("HelperViewWebScene::onSaveInstanceState: [" + Integer.toHexString(hashCode()) + "] saving web state " + (saved ? "succeeded" : "failed"));

				if (saved) {
					savedState = tmp;
				}
			}
		}

		bundle.putBundle(KEY_WEB_STATE, savedState);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void resume() {
		super.resume();

		// WebView.onResume and onPause exist only from API 11, and pause stops the WebView before
		// the superclass pauses.
		if (HAS_HONEYCOMB) {
			getWebView().onResume();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void pause() {
		if (HAS_HONEYCOMB) {
			getWebView().onPause();
		}

		super.pause();
	}

	private static WebViewCustom findWebView(View parent) {
		return (WebViewCustom) parent.findViewById(R.id.webview);
	}

	/**
	 * Requires an attached view; callers such as stopSettingTouchData check hasView first.
	 */
	public WebViewCustom getWebView() {
		return findWebView(view);
	}

	private String buildScript(boolean forceIncludeTags) {
		final Resources resources = host.getApplication().getResources();

		TLScene scene = getScene();
		final boolean useSandbox;
		final String sceneUuid;
		final String sceneTitle;
		final int sceneWidth;
		final int sceneHeight;
		final boolean rebuildTags;
		final String specMessage;

		if (scene != null) {
			// A target other than PRODUCT yields 1 for the sandbox global.
			useSandbox = scene.mBrief.mTarget != TLApiTarget.PRODUCT;
			sceneUuid = scene.mBrief.mUuid;
			sceneTitle = scene.mBrief.mTitle;
			sceneWidth = scene.mWidth;
			sceneHeight = scene.mHeight;
			rebuildTags = forceIncludeTags || host.isOwnerOf(scene.mBrief);
			specMessage = scene.mVisibility == TLObjectVisibility.PRIVATE ? resources.getString(R.string.sceneitem_privatelabel_text) : null;
		} else {
			useSandbox = false;
			sceneUuid = null;
			sceneTitle = null;
			sceneWidth = 0;
			sceneHeight = 0;
			rebuildTags = false;
			specMessage = null;
		}

		final String _sceneTitle = CommonUtils.emptyIfNull(sceneTitle);
		// Backslashes are escaped first so the escapes added for quotes and line breaks are not
		// doubled. Example: He said "hi" becomes He said \"hi\". An empty title falls back to the
		// default string.
		final String sceneTitleNw = (CommonUtils.isEmpty(_sceneTitle) ? resources.getString(R.string.scene_title_default) : _sceneTitle).replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r");
		final String sceneUuidNw = CommonUtils.emptyIfNull(sceneUuid);

		final DisplayMetrics dm = resources.getDisplayMetrics();

		final String _specMessage = CommonUtils.emptyIfNull(specMessage);
		final String specMessageNw = _specMessage.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");

		return String.format(
			// @formatter:off
			Locale.US,
			"" +
			"// global variables\n" +
			"var gRaldaTorGlobalSandbox=%1$d;\n" +
			"var gRaldaTorGlobalSceneUuid=\"%2$s\";\n" +
			"var gRaldaTorGlobalSceneTitle=\"%3$s\";\n" +
			"var gRaldaTorGlobalSceneImage=\"%4$s\";\n" +
			"var gRaldaTorGlobalSceneImageWidth=\"%5$d\";\n" +
			"var gRaldaTorGlobalSceneImageHeight=\"%6$d\";\n" +
			"var gRaldaTorGlobalRebuildTags=%7$d;\n" +
			"var gRaldaTorGlobalSpecSizeMax=%8$d.0 / %9$d.0;\n" +
			"var gRaldaTorGlobalSpecMessage=\"%10$s\";\n",
			// @formatter:on

			useSandbox ? 1 : 0,
			sceneUuidNw,
			sceneTitleNw,
			"scene:///image/" + sceneUuidNw,
			sceneWidth,
			sceneHeight,
			rebuildTags ? 1 : 0,
			resources.getDimensionPixelSize(R.dimen.sceneitem_special_content_size_max),
			Math.min(dm.widthPixels, dm.heightPixels),
			specMessageNw
		);
	}

	private void updateScript(boolean forceIncludeTags) {
		synchronized (lock) {
			globalScript = buildScript(forceIncludeTags);
		}
	}

	/**
	 * The error pane is hidden whenever host.handleTouch(true) returns true; otherwise it shows
	 * only after a failed load.
	 */
	final void updateErrorView() {
		final boolean hasError;
		final int errorMessage;

		if (host.handleTouch(true)) {
			hasError = false;
			errorMessage = 0;
		} else if (loadFailed) {
			hasError = true;
			errorMessage = R.string.error_webview_load_failed;
		} else {
			hasError = false;
			errorMessage = 0;
		}

		if (!hasError) {
			callbackSlot.getErrorPane().setVisibility(View.GONE);
		} else {
			final int errorMessageNw = errorMessage <= 0 ? R.string.error_internal : errorMessage;
			callbackSlot.getErrorTextView().setText(errorMessageNw);

			callbackSlot.getErrorPane().setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns a string resource id, or 0 when neither loading is set nor message 1 is queued.
	 */
	public int getProgressMessage() {
		final boolean handledLoading;

		if (loading || handler.hasMessages(1)) {
			handledLoading = true;
		} else {
			handledLoading = false;
		}

		final int progressMessage;

		if (handledLoading) {
			progressMessage = R.string.progress_loading_webpage;
		} else {
			progressMessage = 0;
		}

		return progressMessage;
	}

	/**
	 * Passed to the host as the Sender for the image request. On completion it stores the bitmap,
	 * clears the request and records SUCCESS only if a bitmap ended up in image.
	 */
	private static final class ImageDataCallback implements Sender {
		private final HelperViewWebScene web;

		ImageDataCallback(HelperViewWebScene web) {
			this.web = web;
		}

		@Override
		public void send(TLRequestCompletion completion, Response response) {
			web.setImageResult(response);

			synchronized (web.lock) {
				web.imageRequest = null;
				web.imageResult = web.image != null ? TLRequestCompletion.SUCCESS : TLRequestCompletion.ERROR_INTERNAL;
				web.lock.notifyAll();
			}
		}
	}

	private void setImageResult(Response result) {
		// Incomplete responses and the EMPTY_BITMAP placeholder leave image unchanged, so a
		// request that yields neither records ERROR_INTERNAL.
		final Response response = Response.castTo(Bitmap.class, result);

		if (Response.isComplete(response) && response.payload != AppConstants.EMPTY_BITMAP) {
			synchronized (lock) {
				image = (Bitmap) response.payload;
			}

			// The bitmap is pushed to the screen only in slideshow mode while the image view is
			// visible.
			if (slideshow && host.isActivated() && imageView != null && imageView.getVisibility() == View.VISIBLE) {
				imageView.setImageBitmap(image);
			}
		}
	}

	@Override
	protected boolean isViewReady() {
		return true;
	}

	/**
	 * Requests the scene image at most once: it is skipped with no scene, with an image already
	 * present, with a request pending, or after a failed attempt that activate has not cleared.
	 */
	private void scheduleImage() {
		TLALogger.debug("HelperViewWebScene::scheduleGettingImage: [" + instanceId + "] ");

		synchronized (lock) {
			if (!HAS_HONEYCOMB) {
				TLALogger.debug("HelperViewWebScene::scheduleGettingImage: [" + instanceId + "] not for this device");
			} else {
				final TLScene scene = getScene();

				if (scene == null) {
					TLALogger.debug("HelperViewWebScene::scheduleGettingImage: [" + instanceId + "] no scene");
				} else if (image != null) {
					TLALogger.debug("HelperViewWebScene::scheduleGettingImage: [" + instanceId + "] already got image");
				} else if (imageRequest != null) {
					TLALogger.debug("HelperViewWebScene::scheduleGettingImage: [" + instanceId + "] in progress");
				} else if (imageResult != null && imageResult != TLRequestCompletion.SUCCESS) {
					TLALogger.debug("HelperViewWebScene::scheduleGettingImage: [" + instanceId + "] was attempt code=" + imageResult);
				} else {
					// Uses the last size constant of TLThumbnailSize.
					final TLThumbnailSize thumb = TLThumbnailSize.values()[TLThumbnailSize.values().length - 1];
					final Sender sender = new ImageDataCallback(this);
					LoadResult result = null;

					// Private scenes are fetched by their own URL only when the current user's
					// brief matches the owner; any other case falls back to requestSceneImage.
					if (scene.mVisibility == TLObjectVisibility.PRIVATE) {
						final TLUser owner = scene.mOwner;
						final boolean ownScene;

						if (owner == null) {
							ownScene = false;
						} else {
							final TLObjectBrief mine = host.getApplication().getConnector().getBriefIfActive(false);
							ownScene = CommonUtils.matchesItem(owner.mBrief, mine, 8);
						}

						if (!ownScene) {
							TLALogger.debug("HelperViewWebScene::scheduleGettingImage: [" + instanceId + "] private scene of other: " + CommonUtils.describe(objectBrief));
						} else {
							if (CommonUtils.isEmpty(scene.mUrl)) {
								TLALogger.debug("HelperViewWebScene::scheduleGettingImage: [" + instanceId + "] my private scene with no main uri: " + CommonUtils.describe(objectBrief));
							} else {
								result = host.requestImageByUri(scene.mUrl, sender);
							}
						}
					}

					if (result == null) {
						result = host.requestSceneImage(scene, sourceType == ObjectGenericSourceType.DEMO, thumb, true, sender);
					}

					// The host may answer at once; a null request means it is already finished, so
					// the result is recorded here instead of in ImageDataCallback.
					synchronized (lock) {
						setImageResult(result.response);
						imageRequest = result.request;
						imageCanceled = false;

						if (imageRequest == null) {
							if (image == null) {
								TLALogger.debug("HelperViewWebScene::scheduleGettingImage: [" + instanceId + "] completed immediately - has.im=" + (image != null));
							}

							imageResult = image != null ? TLRequestCompletion.SUCCESS : TLRequestCompletion.ERROR_INTERNAL;
							lock.notifyAll();
						}
					}
				}
			}
		}

		refreshLoading();
	}

	final void loadContent() {
		TLALogger.debug("HelperViewWebScene::loadContent: [" + Integer.toHexString(hashCode()) + "] ");

		if (!host.isActivated()) {
			TLALogger.debug("HelperViewWebScene::loadContent: [" + Integer.toHexString(hashCode()) + "] not activated");
		} else if (loaded) {
			TLALogger.debug("HelperViewWebScene::loadContent: [" + Integer.toHexString(hashCode()) + "] already loaded");
		} else if (CommonUtils.isEmpty(sceneUri)) {
			TLALogger.debug("HelperViewWebScene::loadContent: [" + Integer.toHexString(hashCode()) + "] no scene URI");
		} else {
			TLALogger.debug("HelperViewWebScene::loadContent: [" + Integer.toHexString(hashCode()) + "] load uri[" + sceneUri + "]");

			// Issued only once per attach: loaded stays true until onAttached or clearAttrs resets
			// it.
			getWebView().loadUrl(sceneUri);

			loading = true;
			// A fresh load clears restored, which stops later saves of web state until a restore
			// sets it again.
			restored = false;
			loaded = true;
		}

		host.dismiss();
		updateErrorView();
	}

	@Override
	protected void showBitmap(Bitmap bitmap) {
		updateObjectAttrs(true, null);

		synchronized (lock) {
			TLScene scene = getScene();

			// Example: with standalone set and not slideshow, sceneUri is mainUri +
			// "scene-standalone-dark.html?uuid=" + uuid, plus "&sandbox=true" for a target other
			// than PRODUCT. Before Honeycomb only sceneUri is set, from TLApi.WEBPAGE_SCENE.
			if (scene != null) {
				if (HAS_HONEYCOMB) {
					mainUri = TLApiType.WWW.getUrl(scene.mBrief.mTarget) + "android/";
					sceneUri = mainUri
							+ (slideshow ? "scene-slideshow.html" : (standalone ? "scene-standalone-dark.html" : "scene-standalone.html")) + "?uuid="
							+ scene.mBrief.mUuid;
					if (scene.mBrief.mTarget != TLApiTarget.PRODUCT) {
						sceneUri += "&sandbox=true";
					}
				} else {
					sceneUri = TLApi.WEBPAGE_SCENE.getUrl(scene.mBrief.mTarget, scene.mBrief.mUuid);
				}
			}
		}

		sceneImageUri = getSceneUrl();
		// Rebuilt here because the script reads scene fields that may have changed.
		updateScript(false);
	}

	@Override
	protected void updateView() {
	}

	/**
	 * Resets URIs, image results, saved state and load flags, so the next scene starts unloaded
	 * with no pending history restore.
	 */
	@Override
	protected void clearAttrs() {
		loadFailed = false;
		savedState = null;

		synchronized (lock) {
			mainUri = null;
			sceneUri = null;
			image = null;
			imageResult = null;
		}

		sceneImageUri = null;
		stateRestored = false;
		loaded = false;

		resetRemixState();
		clearTouchState();
		super.clearAttrs();
	}

	private void refreshLoading() {
		scheduleGettingRemixData();
	}

	/**
	 * Matches by suffix only. Example: "a/b.js" gives application/ecmascript, and an empty or
	 * unknown name gives application/octet-stream.
	 */
	public static String mimeTypeOf(final String filename) {
		String retval = null;

		if (!CommonUtils.isEmpty(filename)) {
			if (filename.endsWith(".css")) {
				retval = "text/css";
			} else if (filename.endsWith(".js")) {
				retval = "application/ecmascript";
			} else if (filename.endsWith(".html")) {
				retval = "text/html";
			}
		}

		return retval != null ? retval : "application/octet-stream";
	}

	/**
	 * Opens filename under the assets folder "scene_html/". Returns null on API 11 or lower, with
	 * no AssetManager, with an empty name, or when opening fails; the response has no encoding.
	 */
	@TargetApi(11)
	public static WebResourceResponse loadLocalResource(String filename, AssetManager assets, String uri, String instanceId) {
		WebResourceResponse retval = null;

		TLALogger.debug("HelperViewWebScene::loadLocalResource: [" + instanceId + "] filename[" + filename + "] uri[" + uri + "]");

		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.HONEYCOMB) {
			TLALogger.debug("HelperViewWebScene::loadLocalResource: [" + instanceId + "] not supported on this API level (" + android.os.Build.VERSION.SDK_INT + ")");
		} else if (assets == null) {
			TLALogger.debug("HelperViewWebScene::loadLocalResource: [" + instanceId + "] no asset mgr");
		} else if (CommonUtils.isEmpty(filename)) {
			TLALogger.debug("HelperViewWebScene::loadLocalResource: [" + instanceId + "] no filename for uri[" + uri + "]");
		} else {
			final String mime = mimeTypeOf(filename);
			final String file = "scene_html/" + filename;

			TLALogger.debug("HelperViewWebScene::loadLocalResource: [" + instanceId + "] file[" + filename + "] mime[" + mime + "] url[" + uri + "]");

			final InputStream stream;

			try {
				stream = assets.open(file);
			} catch (IOException x) {
				TLALogger.error("HelperViewWebScene::loadLocalResource: [" + instanceId + "] open failed[" + file + "] file[" + filename + "] mime[" + mime + "] url["
						+ uri + "]");
				return retval;
			}

			retval = new WebResourceResponse(mime, null, stream);
		}

		return retval;
	}

	/**
	 * Initialized during construction before the constructor body runs; onAttached installs it and
	 * onDetached removes it from the WebView.
	 */
	private final WebViewClient webClient = new HelperViewWebSceneClient(this);
}
