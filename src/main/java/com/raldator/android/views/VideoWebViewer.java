/*
 * Shows a video's embed page in a WebView inside an object viewer and coordinates loading, error
 * display and back and forward navigation with a Host. showBitmap picks the page URI from the
 * TLVideo returned by cancelGettingTouch, and activate then calls loadContent, which loads it at
 * most once until onAttached or clearAttrs resets loaded. VideoWebViewClient reports page start,
 * errors and finish through the shared loading, hasError, overlayView and delayedHandler members.
 * onAttached configures the WebView and the error pane, and onDetached tears them down and blanks
 * the page. The URI and the saved web state go into and come back from the instance-state bundle.
 */
package com.raldator.android.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raldator.android.R;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLVideo;
import com.raldator.common.root.CommonUtils;

public class VideoWebViewer extends HelperViewVideoObjectBase {

    public interface Host extends HelperViewObjectGenericViewerBase.ViewHost {
    }

    /**
     * Keys are prefixed with the class name so that they stay apart from the base class's entries
     * in the same bundle.
     */
    private static final String keyPrefix = VideoWebViewer.class.getName() + '#';
    private static final String webStateKey = keyPrefix + "web";
    private static final String videoUriKey = keyPrefix + "video_uri";

    private String videoUri;
    private Bundle savedWebState;
    /**
     * Lock held around writes of assets and videoUri.
     */
    private final Object assetsLock = new Object();
    private AssetManager assets;
    final Handler delayedHandler = new DelayedMessageHandler(this);
    /**
     * Set when loadContent requests a page and cleared by VideoWebViewClient when the page
     * finishes; stopSettingTouchData and getProgressMessageId read it.
     */
    boolean loading;
    /**
     * Set once loadContent has issued a load; onAttached and clearAttrs reset it, and reload
     * requires it.
     */
    private boolean loaded;
    final Host videoHost;
    boolean hasError;
    private final WebViewClient webViewClient = new VideoWebViewClient(this);
    /**
     * Black cover view that onAttached creates only on API 14 and 15; it is null otherwise and
     * after detach.
     */
    View overlayView;

    public VideoWebViewer(Host host, CustomViewChromeClient chromeClient, Bundle savedInstanceState) {
        super(host, chromeClient, savedInstanceState);
        this.videoHost = host;
        // The saved URI is restored only when objectBrief is already non-null after the base
        // constructor has run.
        if ((savedInstanceState != null) && (objectBrief != null)) {
            videoUri = savedInstanceState.getString(videoUriKey);
        }
        if (savedInstanceState != null) {
            savedWebState = savedInstanceState.getBundle(webStateKey);
        }
    }

    @Override
    protected boolean isViewReady() {
        return true;
    }

    @Override
    protected void updateView() {
        // Nothing to do.
    }

    public boolean stopSettingTouchData() {
        return loading;
    }

    public boolean canGoBack() {
        // Both history checks return false while the host is not activated, whatever the web
        // history holds.
        return videoHost.isActivated() && getWebView().canGoBack();
    }

    public void goBack() {
        if (canGoBack()) {
            // Going back clears the error so the error pane reflects the page that is loaded next.
            hasError = false;
            getWebView().goBack();
            videoHost.onAttrsChanged();
        }
    }

    public boolean canGoForward() {
        return videoHost.isActivated() && getWebView().canGoForward();
    }

    /**
     * Forward navigation moves forward in the web history. The check on canGoForward ensures that
     * entry curIdx + 1 exists.
     */
    public void goForward() {
        if (canGoForward()) {
            WebView view = getWebView();
            WebBackForwardList bfl = view.copyBackForwardList();
            int curIdx = bfl.getCurrentIndex();
            TLALogger.debug("HelperViewWebVideo::goForward: [" + instanceId + "] sz=" + bfl.getSize() + " cur.idx=" + curIdx);
            // The loop only logs the history entries; the single goForward call below does the
            // navigation.
            for (int i = 0; i < bfl.getSize(); ++i) {
                WebHistoryItem item = bfl.getItemAtIndex(i);
                TLALogger.debug("HelperViewWebVideo::goForward: [" + instanceId + "] [" + i + "]: org["
                        + item.getOriginalUrl() + "] url[" + item.getUrl() + "] title["
                        + item.getTitle() + "]");
            }
            view.goForward();
            videoHost.onAttrsChanged();
        }
    }

    public void reload() {
        // Does nothing unless the host is activated and loadContent has already issued a load.
        if (videoHost.isActivated() && loaded) {
            if (overlayView != null) {
                // When present, the overlay covers the view again until onPageFinished hides it.
                overlayView.setVisibility(View.VISIBLE);
            }

            hasError = false;
            getWebView().reload();
            videoHost.onAttrsChanged();
        }
    }

    @Override
    public void activate() {
        super.activate();
        loadContent();
        // If videoUri is not yet set, loadContent loads nothing on this call.
        scheduleGetTouchData();
        videoHost.dismiss();
        updateErrorPane();
    }

    public void stopLoading() {
        cancelRequests();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(21)
    @Override
    protected void onAttached(View rootView) {
        super.onAttached(rootView);

        callbackSlot.attach(rootView.findViewById(R.id.pane_error));
        // The retry button starts hidden; its listener calls reload.
        callbackSlot.getRetryButton().setVisibility(View.GONE);
        ViewUtils.setClickListenerCompat(callbackSlot.getRetryButton(), new PaneErrorClickListener3(this));

        WebView webView = getWebView();
        ViewUtils.setBackgroundColorCompat(webView, Color.BLACK);

        if ((Build.VERSION.SDK_INT >= 14) && (Build.VERSION.SDK_INT <= 15)) {
            // Covers the web view until the page has finished loading.
            overlayView = new View(webView.getContext());
            ViewUtils.setBackgroundColorCompat(overlayView, Color.BLACK);
            webView.addView(overlayView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setUserAgentString(videoHost.getApplication().getWebUserAgent(s));
        if (Build.VERSION.SDK_INT >= 21) {
            s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // The cache name includes instanceId, so each viewer instance gets its own name.
        videoHost.getApplication().enableAppCache(s, "webscene#" + instanceId);
        s.setDomStorageEnabled(true);
        // A freshly attached view has no page, so the next loadContent must load again.
        loaded = false;

        synchronized (assetsLock) {
            assets = this.view.getResources().getAssets();
        }
    }

    @Override
    protected void onDetached(View rootView) {
        // cancelRequests runs here and again just before super.onDetached, and each call clears
        // the delayedHandler queue.
        cancelRequests();

        synchronized (assetsLock) {
            assets = null;
        }

        chromeClient.reset();
        WebView view = findWebView(rootView);
        view.setWebViewClient(null);
        view.setWebChromeClient(null);
        view.clearFocus();
        savedWebState = null;
        // The clients are removed before about:blank is loaded, so that blank load never reaches
        // VideoWebViewClient or changes this viewer's state.
        view.loadUrl("about:blank");
        callbackSlot.detach();
        overlayView = null;
        cancelRequests();
        super.onDetached(rootView);
    }

    @Override
    public void cancelRequests() {
        // A null token removes every queued callback and message, including message 1.
        delayedHandler.removeCallbacksAndMessages(null);
        super.cancelRequests();
    }

    public boolean handleGoBack(FragmentNavigator.GoBackSource src) {
        boolean handled = false;
        if (videoHost.isActivated()) {
            // Closing a custom view takes priority. Web history back is used only when the source
            // is the back key and the view can go back.
            if (chromeClient.closeCustomView()) {
                handled = true;
            } else if ((src == FragmentNavigator.GoBackSource.KEY_BACK) && getWebView().canGoBack()) {
                TLALogger.debug("HelperViewWebVideo::handleUserGoBack: [" + instanceId + "] will back in terms of web");
                hasError = false;
                getWebView().goBack();
                videoHost.onAttrsChanged();
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public void saveInstanceState(Bundle bundle) {
        super.saveInstanceState(bundle);
        bundle.putString(videoUriKey, videoUri);
        bundle.putBundle(webStateKey, savedWebState);
    }

    @Override
    @TargetApi(11)
    public void resume() {
        super.resume();
        // WebView.onResume and onPause are available only from API 11 on, hence the version
        // guards.
        if (Build.VERSION.SDK_INT >= 11) {
            getWebView().onResume();
        }
    }

    @Override
    @TargetApi(11)
    public void pause() {
        // The web view is paused before the base pause, the reverse of the order used in resume.
        if (Build.VERSION.SDK_INT >= 11) {
            getWebView().onPause();
        }
        super.pause();
    }

    private static WebViewCustom findWebView(View rootView) {
        return (WebViewCustom) rootView.findViewById(R.id.webview);
    }

    public WebViewCustom getWebView() {
        return findWebView(view);
    }

    final void updateErrorPane() {
        boolean showBox;
        int msgId = 0;
        // Whatever videoHost.handleTouch(true) returns true for, the error pane stays hidden even when
        // hasError is set.
        if (videoHost.handleTouch(true)) {
            showBox = false;
        } else if (hasError) {
            showBox = true;
            msgId = R.string.error_webview_load_failed;
        } else {
            showBox = false;
        }

        if (!showBox) {
            callbackSlot.getErrorPane().setVisibility(View.GONE);
        } else {
            if (msgId <= 0) {
                msgId = R.string.error_internal;
            }
            callbackSlot.getErrorTextView().setText(msgId);
            callbackSlot.getErrorPane().setVisibility(View.VISIBLE);
        }
    }

    public int getProgressMessageId() {
        // Progress shows while a load is running or a delayed message 1 is queued; for example,
        // loading false with message 1 pending still returns the loading string.
        boolean showProgress = loading || delayedHandler.hasMessages(1);
        if (showProgress) {
            return R.string.progress_loading_webpage;
        } else {
            return 0;
        }
    }

    private void loadContent() {
        TLALogger.debug("HelperViewWebVideo::loadContent: [" + instanceId + "] ");
        // The checks run in order: activated host, not yet loaded, non-empty URI. Only when all
        // three pass is the URL loaded and loaded set, so a repeated activate does not reload the
        // page.
        if (!videoHost.isActivated()) {
            TLALogger.debug("HelperViewWebVideo::loadContent: [" + instanceId + "] not activated");
        } else if (loaded) {
            TLALogger.debug("HelperViewWebVideo::loadContent: [" + instanceId + "] already loaded");
        } else if (CommonUtils.isEmpty(videoUri)) {
            TLALogger.debug("HelperViewWebVideo::loadContent: [" + instanceId + "] no video URI");
        } else {
            TLALogger.debug("HelperViewWebVideo::loadContent: [" + instanceId + "] load uri[" + videoUri + "]");
            getWebView().loadUrl(videoUri);
            loading = true;
            loaded = true;
        }

        // The host is dismissed and the error pane refreshed on every path, including when nothing
        // was loaded.
        videoHost.dismiss();
        updateErrorPane();
    }

    @Override
    protected void showBitmap(Bitmap bitmap) {
        updateObjectAttrs(true, null);
        synchronized (assetsLock) {
            // The TLVideo is taken under the same lock that clearAttrs holds when it nulls
            // videoUri.
            TLVideo t = cancelGettingTouch();
            if (t != null) {
                videoUri = t.mUriEmbeded;
                // A non-empty embed URI is used as it is. Otherwise a videocard URL is built from
                // the brief's UUID, on the production base for target PRODUCT and on the sandbox
                // base for any other target; for example, UUID abc gives the chosen base followed
                // by videocard/abc.
                if (!CommonUtils.isEmpty(t.mUriEmbeded)) {
                    videoUri = t.mUriEmbeded;
                    TLALogger.debug("HelperViewWebVideo::loadContent: [" + instanceId + "] use embed URI (" + videoUri + ") for "
                            + CommonUtils.describe(t));
                } else {
                    videoUri = String.format("%svideocard/%s", t.mBrief.mTarget == TLApiTarget.PRODUCT ? "https://www.videocards.example/" : "https://sandbox.videocards.example:8443/app/", t.mBrief.mUuid);
                    TLALogger.debug("HelperViewWebVideo::loadContent: [" + instanceId + "] generated embed URI (" + videoUri + ") for "
                            + CommonUtils.describe(t));
                }
            }
        }
    }

    @Override
    protected void clearAttrs() {
        // Drops everything that ties the viewer to the current video, so a later load needs a new
        // URI from showBitmap.
        hasError = false;
        savedWebState = null;
        synchronized (assetsLock) {
            videoUri = null;
        }
        loaded = false;
        clearTouchState();
        super.clearAttrs();
    }

}
